package net.minecraftforge.eventbus.api;

/** Stand-in do Forge 50: um evento, que pode ser cancelado. */
public class Event {
    private boolean canceled;

    public boolean isCanceled() { return canceled; }
    public void setCanceled(boolean canceled) { this.canceled = canceled; }
}
