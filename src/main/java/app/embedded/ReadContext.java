/*
 * Groups mutable fields with no behavior of their own, so any code holding an instance reads and
 * writes them directly; it pairs ASM Attribute and Label arrays with offsets, counts, buffers and
 * value arrays.
 */
package app.embedded;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.Label;

/**
 * Mutable buffers and decoder state.
 */
final class ReadContext {
    Attribute[] attributePrototypes;
    int accessFlags;
    char[] charBuffer;
    int currentOffset;

    String methodName;
    String methodDescriptor;

    Label[] labels;
    int maxStack;
    Frame currentFrame;
    Label[] exceptionLabels;
    Label[] frameLabels;

    int[] localTypes;
    int frameOffset;
    int maxLocals;
    int frameLocalCount;
    int stackSize;
    Object[] localValues;
    int frameStackCount;
    Object[] stackValues;
}
