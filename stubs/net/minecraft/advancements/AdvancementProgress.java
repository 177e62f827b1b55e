// Stand-in for Minecraft's AdvancementProgress (host API, not the real code).
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

/** One player's granted criteria of one advancement; done when all are granted. */
public class AdvancementProgress {
    private final Set<String> criteria;
    private final Set<String> granted = new LinkedHashSet<>();

    public AdvancementProgress(Set<String> criteria) {
        this.criteria = criteria;
    }

    public boolean isDone() {
        return !criteria.isEmpty() && granted.containsAll(criteria);
    }

    /** True if the criterion exists and was not granted before. */
    public boolean grantProgress(String criterion) {
        return criteria.contains(criterion) && granted.add(criterion);
    }

    public Iterable<String> getCompletedCriteria() {
        return granted;
    }
}
