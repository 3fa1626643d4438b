/**
 * Breadth-first search over the current tile map in four directions, for a sprite walking from
 * tile to tile.
 */
public class Pathfinder {
    static final int[] STEP_COL = {-1, 0, 1, 0};
    static final int[] STEP_ROW = {0, -1, 0, 1};
    GameScreen game;
    /** The walker; its tiles are tested with GameScreen.checkBlocked. */
    Sprite walker;

    public Pathfinder(GameScreen game, Sprite walker) {
        this.game = game;
        this.walker = walker;
    }

    /**
     * Returns the tiles {col, row} from the one after the start up to the goal, or an empty array
     * when the goal cannot be reached or is the start.
     */
    int[][] find(int startCol, int startRow, int destCol, int destRow) {
        int cols = game.map.cols;
        int rows = game.map.rows;
        // from[cell] is the cell it was reached from, plus one; 0 means not reached yet.
        int[] from = new int[cols * rows];
        int[] open = new int[cols * rows];
        int head = 0;
        int tail = 0;
        int start = startRow * cols + startCol;
        int goal = destRow * cols + destCol;
        from[start] = start + 1;
        open[tail++] = start;
        while (head < tail && from[goal] == 0) {
            int cell = open[head++];
            for (int d = 0; d < 4; d++) {
                int col = cell % cols + STEP_COL[d];
                int row = cell / cols + STEP_ROW[d];
                if (col < 0 || col >= cols || row < 0 || row >= rows || from[row * cols + col] != 0) {
                    continue;
                }
                if (game.checkBlocked(col * MapData.tileWidth, row * MapData.tileHeight, MapData.tileWidth,
                        MapData.tileHeight, walker) == 0) {
                    from[row * cols + col] = cell + 1;
                    open[tail++] = row * cols + col;
                }
            }
        }
        if (from[goal] == 0) {
            return new int[0][];
        }
        int length = 0;
        for (int cell = goal; cell != start; cell = from[cell] - 1) {
            length++;
        }
        int[][] path = new int[length][];
        for (int cell = goal; cell != start; cell = from[cell] - 1) {
            path[--length] = new int[] {cell % cols, cell / cols};
        }
        return path;
    }
}
