// Stand-in for the Geyser API: the state a Java block state is shown as.
package org.geysermc.geyser.api.block.custom;

public record CustomBlockState(String name) {
}
