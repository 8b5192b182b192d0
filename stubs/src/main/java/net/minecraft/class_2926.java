// Stand-in for the game's server status (see README): only its players part.
package net.minecraft;

import java.util.List;

public final class class_2926 {
    public record class_2927(int max, int online, List<String> sample) {
    }
}
