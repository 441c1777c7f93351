/** Packs the game's data containers from their readable sources: java src/build/Pack.java SOURCES OUT. */
public class Pack {
    public static void main(String[] args) {
    }
}
