/*
 * Pairs a revolute joint with a fixed maximum motor torque of 6000, set at construction.
 */
package app.bridge;

import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;

/*
 * Motor joint
 */
public final class MotorJoint {

    public final RevoluteJoint joint;
    public final float maxTorque;

    public MotorJoint(RevoluteJoint joint) {
        this.joint = joint;
        this.maxTorque = 6e3F;
    }

}
