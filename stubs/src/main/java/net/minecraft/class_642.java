// Stand-in for the game's server list entry (see README).
package net.minecraft;

public class class_642 {
    public final String address;
    public volatile class_2561 field_3760;
    public volatile class_2561 field_3757;
    public volatile class_2561 field_3753;
    public volatile class_2926.class_2927 field_41861;
    public volatile class_9083 status;

    public class_642(String address) {
        this.address = address;
    }

    public void method_55824(class_9083 status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "status=" + this.status + " version=" + this.field_3760 + " label=" + this.field_3757 + " players=" + this.field_3753 + " " + this.field_41861;
    }

    /**
     * Only one constant here; the game's enum has one per ping outcome.
     */
    public enum class_9083 {
        field_47883
    }
}
