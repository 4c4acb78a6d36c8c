// Stand-in for Minecraft's LivingEntity: what dies in LivingDeathEvent.
package net.minecraft.world.entity;

public abstract class LivingEntity {
}
