final class UnitType {
    int[] stats;
    // The group the type belongs to: 9 settlers, 14 destinations, 3 and 4 structures, 12 items,
    // 20 animals.
    int group;
    int typeCode;

    UnitType(int group, int code, int[] values) {
        this.group = group;
        typeCode = code;
        // Unset stats are -1, which the callers read as "none".
        stats = new int[34];
        for (int i = 0; i < stats.length; i++) {
            stats[i] = -1;
        }
        // Values are pairs of stat index and value; an odd last element is ignored, and each index
        // must be below 34.
        for (int i = 0; i + 1 < values.length; i += 2) {
            stats[values[i]] = values[i + 1];
        }
    }

    public final boolean hasFlag(int code) {
        // A type carries its own code as a flag, and one more in stats[0].
        return typeCode == code || stats[0] == code;
    }
}
