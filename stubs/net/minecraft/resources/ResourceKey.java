// Stand-in for Minecraft's ResourceKey: the "namespace:path" id of a registered thing, such as a dimension.
package net.minecraft.resources;

public record ResourceKey<T>(String location) {
}
