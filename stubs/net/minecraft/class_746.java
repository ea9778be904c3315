package net.minecraft;

/**
 * Stand-in for Minecraft's ClientPlayerEntity: the members that the freeze
 * mixin hooks and calls. There is no world here to move in.
 */
public class class_746 {

    private final class_1656 abilities = new class_1656();

    /**
     * This does nothing here, unlike the game's player tick, which updates the player each tick.
     */
    public void tick() {}

    public void method_18800(double x, double y, double z) {}

    public class_1656 method_31549() { return abilities; }
}
