// Stand-in for NeoForge's CalculateDetachedCameraDistanceEvent (net.neoforged.neoforge.client.event): the third-person camera distance.
package net.neoforged.neoforge.client.event

import net.neoforged.bus.api.Event

/**
 * Posted on NeoForge.EVENT_BUS when the camera works out its third-person distance. [distance] is in the entity's
 * scaled units: the camera sits [distance] times [entityScalingFactor] away from the entity.
 */
class CalculateDetachedCameraDistanceEvent(val entityScalingFactor: Float, var distance: Float) : Event()
