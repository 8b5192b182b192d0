// Stand-in for the game's disconnection info (see README).
package net.minecraft;

public record class_9812(class_2561 reason) {
}
