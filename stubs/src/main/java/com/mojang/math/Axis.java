/** Stand-in for the game's Axis: rotations about a fixed axis as org.joml quaternions. */
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis
{
	Axis ZP = radians -> new Quaternionf().rotationZ(radians);

	Quaternionf rotation(float radians);

	default Quaternionf rotationDegrees(float degrees)
	{
		return rotation((float) Math.toRadians(degrees));
	}
}
