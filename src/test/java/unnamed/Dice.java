package unnamed;

import java.util.Random;

/**
 * Dice for DotcCanvas.random: the game's random(max) reads nextInt() % max, so each scripted
 * value below max comes up as itself. Past the script it rolls on from a fixed seed.
 */
final class Dice extends Random {

    private final int[] script;
    private int next = 0;

    private Dice(int[] script) {
        super(1);
        this.script = script;
    }

    static void script(int[] values) {
        synchronized (Game.canvas) {
            DotcCanvas.random = new Dice(values);
        }
    }

    static void seed(long seed) {
        synchronized (Game.canvas) {
            DotcCanvas.random = new Random(seed);
        }
    }

    public int nextInt() {
        if (this.next < this.script.length) {
            return this.script[this.next++];
        }
        return super.nextInt();
    }
}
