// Stand-in for the Paper server API: only the members the plug-in calls.
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.datacomponent.DataComponentBuilder;

/** Nothing in the stand-in shows a tooltip, so the builder keeps nothing. */
public interface TooltipDisplay {
    static Builder tooltipDisplay() {
        return new Builder() {
            @Override public Builder hideTooltip(boolean hide) { return this; }
            @Override public TooltipDisplay build() { return new TooltipDisplay() { }; }
        };
    }

    interface Builder extends DataComponentBuilder<TooltipDisplay> {
        Builder hideTooltip(boolean hide);
    }
}
