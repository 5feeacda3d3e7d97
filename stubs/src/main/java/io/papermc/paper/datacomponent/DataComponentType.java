// Stand-in for the Paper server API: only the members the plug-in calls.
package io.papermc.paper.datacomponent;

public interface DataComponentType {
    interface Valued<T> extends DataComponentType {
    }
}
