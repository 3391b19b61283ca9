// Stand-in for Minecraft's ConfirmLinkScreen (class_407): shows the link with Yes / No buttons that call the callback.
package net.minecraft;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

/**
 * This stub ignores the trusted flag and offers only Yes and No, whereas the game's link screen
 * also has a copy-to-clipboard button.
 */
public class class_407 extends class_437 {
    private final BooleanConsumer callback;
    private final String link;

    public class_407(BooleanConsumer callback, String link, boolean trusted) {
        super(class_2561.method_43470("Do you want to open this link?"));
        this.callback = callback;
        this.link = link;
    }

    @Override
    protected void method_25426() {
        int y = field_22790 / 2 + 10;
        method_37063(new Choice(field_22789 / 2 - 105, y, class_2561.method_43470("Yes"), true));
        method_37063(new Choice(field_22789 / 2 + 5, y, class_2561.method_43470("No"), false));
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25394(ctx, mouseX, mouseY, delta);
        ctx.method_27534(field_22793, method_25440(), field_22789 / 2, field_22790 / 2 - 30, 0xFFFFFFFF);
        ctx.method_27534(field_22793, class_2561.method_43470(link), field_22789 / 2, field_22790 / 2 - 15, 0xFFFFFFFF);
    }

    /** Closing counts as No. */
    @Override
    public void method_25419() {
        callback.accept(false);
    }

    private class Choice extends class_339 {
        private final boolean answer;

        Choice(int x, int y, class_2561 message, boolean answer) {
            super(x, y, 100, 20, message);
            this.answer = answer;
        }

        @Override
        public void method_25348(class_11909 click, boolean doubled) {
            callback.accept(answer);
        }

        @Override
        protected void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
            ctx.method_27534(field_22793, method_25369(), method_46426() + method_25368() / 2, method_46427() + 6, 0xFFFFFFFF);
        }

        @Override
        protected void method_47399(class_6382 builder) {}
    }
}
