// Stand-in for Minecraft's ToastManager (class_374): a new toast is drawn once into a recording class_332
// and its texts are reported as toast, joined with " | ".
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_374 {
    /** add. */
    public void method_1999(class_368 toast) {
        // Reports at once; Minecraft queues toasts.
        class_332 ctx = new class_332();
        toast.method_61989(this, 0);
        toast.method_1986(ctx, class_310.method_1551().field_1772, 0);
        List<String> texts = new ArrayList<>();
        for (class_332.Drawn d : ctx.drawn) texts.add(d.text());
        class_310.report("toast", String.join(" | ", texts));
    }
}
