// Stand-in for the game's packet size logger (see README): the game's connections carry one.
package net.minecraft;

public interface class_8762 {
}
