// Stand-in for Minecraft's PlayerEntityModel (class_591): setAngles poses the model for a render state
// (PlayerModelMixin adds to its end in the game).
package net.minecraft;

/**
 * setAngles does nothing here; the game's version sets the arm angles.
 */
public class class_591 extends class_572 {
    /** setAngles. */
    public void method_62110(class_10055 state) {
    }
}
