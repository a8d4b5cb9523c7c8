/*
 * Stores two int values, both set once by the constructor.
 */
package SyriVex;

class IntPair {
    private int first = 0;
    private int second = 0;

    IntPair(int fst, int snd) {
        this.first = fst;
        this.second = snd;
    }
}
