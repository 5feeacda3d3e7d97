// Stand-in for the Paper server API: only the members the plug-in calls.
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.datacomponent.DataComponentBuilder;

public interface TooltipDisplay {
    boolean hideTooltip();

    static Builder tooltipDisplay() {
        return new Builder() {
            private boolean hide;

            @Override public Builder hideTooltip(boolean hide) { this.hide = hide; return this; }

            @Override public TooltipDisplay build() {
                boolean value = hide;
                return () -> value;
            }
        };
    }

    interface Builder extends DataComponentBuilder<TooltipDisplay> {
        Builder hideTooltip(boolean hide);
    }
}
