/*
 * Value object for a dynamically computed constant: a name, a type descriptor, a bootstrap method
 * handle and its arguments, with equality, hashing and a readable form built from all four.
 */
package app.embedded;

import java.util.Arrays;

import org.objectweb.asm.Handle;

/**
 * A dynamically computed constant: a name, a descriptor, a bootstrap method and its arguments.
 */
public final class ConstantDynamic {

    /**
     * The name of this constant.
     */
    final String name;

    /**
     * The descriptor of this constant.
     */
    final String descriptor;

    /**
     * The bootstrap method.
     */
    final Handle bootstrapMethod;

    /**
     * The bootstrap method's arguments.
     */
    final Object[] bootstrapArgs;

    /**
     * Constructs a new ConstantDynamic.
     */
    public ConstantDynamic(final String name, final String descriptor, final Handle bootstrapMethod,
            final Object... bootstrapArgs) {
        this.name = name;
        this.descriptor = descriptor;
        this.bootstrapMethod = bootstrapMethod;
        this.bootstrapArgs = bootstrapArgs;
    }

    @Override
    public boolean equals(final Object otherObject) {
        if (otherObject == this) {
            return true;
        }
        if (!(otherObject instanceof ConstantDynamic)) {
            return false;
        }
        ConstantDynamic otherConstantDynamic = (ConstantDynamic) otherObject;
        // Arguments are compared element by element with Arrays.equals, so two instances built
        // from separate but equal argument arrays are equal.
        return name.equals(otherConstantDynamic.name)
                && descriptor.equals(otherConstantDynamic.descriptor)
                && bootstrapMethod.equals(otherConstantDynamic.bootstrapMethod)
                && Arrays.equals(bootstrapArgs, otherConstantDynamic.bootstrapArgs);
    }

    @Override
    public int hashCode() {
        // Each field's hash is rotated by a different amount before the XOR, so equal hashes in
        // two fields do not cancel out; Arrays.hashCode agrees with the element-wise equals.
        return name.hashCode()
                ^ Integer.rotateLeft(descriptor.hashCode(), 8)
                ^ Integer.rotateLeft(bootstrapMethod.hashCode(), 16)
                ^ Integer.rotateLeft(Arrays.hashCode(bootstrapArgs), 24);
    }

    @Override
    public String toString() {
        // The arguments go through Arrays.toString, because an array's own toString shows only its
        // type and identity.
        return name + " : " + descriptor + " " + bootstrapMethod + " " + Arrays.toString(bootstrapArgs);
    }
}
