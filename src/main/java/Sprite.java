import java.util.Vector;

/**
 * An object placed on a map: the player, an NPC, a follower or an animated piece of scenery.
 * x, y is its foot point in pixels, where its animation frame is anchored; its tile is
 * (x / tileWidth, y / tileHeight). direction: -1 left, 0 up, 1 right, 2 down. Walker animations
 * have three actions: 0 facing down, 1 up, 2 sideways (drawn mirrored for left).
 */
public class Sprite extends Entity {
    GameScreen game;
    int x;
    int y;
    int direction;
    /** Pixels per tick when walking. */
    int speed;
    /** Unique key within a sprite array (GameScreen.addSprite). */
    int key;
    /** 10 is drawn with the flash animation instead of its own. */
    int kind;
    int action;
    int frame;
    int frameTick;
    int flashFrame = -1;
    /** Frame of the emotion icon shown above the sprite; -1 for none. */
    int effectFrame = -1;
    int effectTime;
    /** 0 stands, 1 steps in place; from 3 on it is updated only while the map is played (3 talks). */
    int state;
    int tileX;
    int tileY;
    /** The tiles walked last, int[3] {tileX, tileY, direction}, handed down to the followers. */
    Vector trail = new Vector();
    /** Waypoints "col&row" still to walk after the current target. */
    Vector queue;
    boolean walking;
    int targetX;
    int targetY;
    /** Ticks left to step in place before command is released. */
    int wait;
    /** The script command released when the walk or the wait ends. */
    ScriptCommand command;
    /** The script rows; applyConditions stores the one that may run in script. */
    Vector conditions;
    Vector script;

    public Sprite(GameScreen game, int x, int y, int direction, int speed, int id, int key, int kind) {
        super(id);
        this.game = game;
        this.x = x;
        this.y = y;
        this.direction = direction;
        this.speed = speed;
        this.key = key;
        this.kind = kind;
        visible = true;
        refresh(this);
    }

    void applyConditions(Vector row) {
        script = row;
    }

    /** One tick: walks, waits, counts the effect and flash frames and updates the tile. */
    static void update(Sprite s) {
        if (s.effectFrame >= 0) {
            s.effectTime++;
        }
        if (s.kind == 10 && ++s.flashFrame >= Animation.frameCount(s.game.getFlashAnimation(), 0)) {
            s.flashFrame = 0;
        }
        if (s.walking) {
            // x first, then y: waypoints are neighbouring tiles
            if (s.x != s.targetX) {
                s.direction = s.targetX > s.x ? 1 : -1;
                s.x += Math.max(-s.speed, Math.min(s.speed, s.targetX - s.x));
            } else {
                s.direction = s.targetY > s.y ? 2 : 0;
                s.y += Math.max(-s.speed, Math.min(s.speed, s.targetY - s.y));
            }
            advance(s);
            if (s.x == s.targetX && s.y == s.targetY) {
                nextWaypoint(s);
            }
        } else if (s.command != null) {
            advance(s);
            if (--s.wait <= 0) {
                resetAnimation(s);
                finish(s);
            }
        } else if (s.state == 1) {
            advance(s);
        } else {
            updateFacing(s);
        }
        s.tileX = s.x / MapData.tileWidth;
        s.tileY = s.y / MapData.tileHeight;
    }

    /** Standing pose for the current direction, on the tile under x, y. */
    static void refresh(Sprite s) {
        updateFacing(s);
        resetAnimation(s);
        s.tileX = s.x / MapData.tileWidth;
        s.tileY = s.y / MapData.tileHeight;
    }

    static void setState(Sprite s, int state) {
        s.state = state;
    }

    /** Steps in place for the given ticks, then releases command. */
    static void stepInPlace(Sprite s, int ticks, ScriptCommand command) {
        s.wait = ticks;
        s.command = command;
    }

    /** Picks the action for the direction; a new action starts at frame 0. */
    static void updateFacing(Sprite s) {
        int action = s.direction == 2 ? 0 : s.direction == 0 ? 1 : 2;
        if (action != s.action) {
            s.action = action;
            resetAnimation(s);
        }
    }

    /** Counts a tick and moves to the next frame once the current one has shown long enough. */
    static void stepAnimation(Sprite s) {
        Animation anim = s.game.layerFor(s);
        if (++s.frameTick >= Animation.frameDuration(anim, s.action, s.frame)) {
            s.frameTick = 0;
            s.frame = (s.frame + 1) % Animation.frameCount(anim, s.action);
        }
    }

    static void advance(Sprite s) {
        updateFacing(s);
        stepAnimation(s);
    }

    static void resetAnimation(Sprite s) {
        s.frame = 0;
        s.frameTick = 0;
    }

    /** Puts the sprite on its tile (tileX, tileY). */
    static void updatePosition(Sprite s) {
        s.x = s.tileX * MapData.tileWidth;
        s.y = s.tileY * MapData.tileHeight;
    }

    /** Turns a path of {col, row} tiles into the waypoint queue. */
    static void setPath(Sprite s, int[][] path) {
        s.queue = new Vector();
        for (int i = 0; i < path.length; i++) {
            s.queue.addElement(new StringBuffer().append(path[i][0]).append('&').append(path[i][1]).toString());
        }
    }

    /**
     * Walks to x, y and then through the queue; cmd is released at the end. With skipAnim the
     * sprite jumps to the last waypoint and the next update ends the walk.
     */
    static void walkTo(Sprite s, int x, int y, ScriptCommand cmd, boolean skipAnim) {
        s.command = cmd;
        s.targetX = x;
        s.targetY = y;
        s.walking = true;
        if (skipAnim) {
            while (s.queue != null && s.queue.size() > 0) {
                nextWaypoint(s);
            }
            s.x = s.targetX;
            s.y = s.targetY;
        }
    }

    static void nextWaypoint(Sprite s) {
        if (s.queue != null && s.queue.size() > 0) {
            String cell = (String) s.queue.elementAt(0);
            s.queue.removeElementAt(0);
            int sep = cell.indexOf('&');
            s.targetX = Integer.parseInt(cell.substring(0, sep)) * MapData.tileWidth;
            s.targetY = Integer.parseInt(cell.substring(sep + 1)) * MapData.tileHeight;
        } else {
            s.walking = false;
            resetAnimation(s);
            finish(s);
        }
    }

    /** Releases the waiting script command and lets the script go on. */
    static void finish(Sprite s) {
        ScriptCommand command = s.command;
        s.command = null;
        s.game.releaseCallback(command);
        s.game.advanceQueue();
    }
}
