// Stand-in for Minecraft's Scoreboard (class_269): objectives by display slot, their entries and the
// holders' teams.
// Stand-in-only: stubDisplay(slot, objective); stubEntries(objective, entries); stubTeam(holder, team);
// stubSidebar(lines...) shows the lines (top first) in a new sidebar objective.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_269 {
    private final Map<class_8646, class_266> slots = new ConcurrentHashMap<>();
    private final Map<class_266, List<class_9011>> entries = new ConcurrentHashMap<>();
    private final Map<String, class_268> teams = new ConcurrentHashMap<>();

    /** getObjectiveForSlot. */
    public class_266 method_1189(class_8646 slot) {
        return slots.get(slot);
    }

    /** getScoreboardEntries. */
    public Collection<class_9011> method_1184(class_266 objective) {
        return entries.getOrDefault(objective, List.of());
    }

    /** getScoreHolderTeam. */
    public class_268 method_1164(String holder) {
        return teams.get(holder);
    }

    public void stubDisplay(class_8646 slot, class_266 objective) {
        if (objective == null) slots.remove(slot);
        else slots.put(slot, objective);
    }

    public void stubEntries(class_266 objective, List<class_9011> list) {
        entries.put(objective, List.copyOf(list));
    }

    public void stubTeam(String holder, class_268 team) {
        if (team == null) teams.remove(holder);
        else teams.put(holder, team);
    }

    public void stubSidebar(String... lines) {
        class_266 obj = new class_266("sidebar");
        List<class_9011> list = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            list.add(new class_9011("\u00a7" + Integer.toHexString(i % 16) + i, lines.length - i,
                    class_2561.method_43470(lines[i])));
        }
        stubEntries(obj, list);
        stubDisplay(class_8646.field_45157, obj);
    }
}
