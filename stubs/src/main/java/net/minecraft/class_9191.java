// Stand-in for the game's debug sample log (see README): the server list hands none.
package net.minecraft;

public interface class_9191 {
}
