package app.embedded;

/**
 * The input and output stack map frame of a basic block while a method is decoded. ASM keeps its
 * own frame class package-private, so the decoder state refers to this one; nothing reads it.
 */
final class Frame {
}
