/*
 * Bundles a Box2D revolute joint with a float limit, maxAngle, stored alongside it.
 */
package app.bridge;

import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;

public final class JointHolder {
	public final RevoluteJoint joint;
	public final float maxAngle;

	public JointHolder(RevoluteJoint joint, float maxAngle)	{
		this.joint = joint;
		this.maxAngle = maxAngle;
	}
}
