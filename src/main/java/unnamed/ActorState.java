package unnamed;

/**
 * State fields for game actors.
 */
public final class ActorState {

    // Position
    public int x, y;
    
    // Velocity
    public int vx, vy;
    
    // Movement intent
    public int dx, dy;
    
    // Speed multiplier
    public int speed;
    
    // Health
    public int health;
    
    // Alive state
    public boolean alive;
    
    // Visibility
    public boolean visible;
    
    // Solid
    public boolean solid;
    
    // Timer, -1 when unused
    public int timer;
    
    // Index of the body last hit, -1 for none
    public int lastHitIndex;
    
    // Score
    public int score;
    
    // Paused state
    public boolean paused;
    
    // Bit flags
    public int flags;
    
    // Start and end time
    public long startTime;
    public long endTime;
    
    // Type, frame offset and frame size
    public int type;
    public int frameX;
    public int frameY;
    public int frameWidth;
    public int frameHeight;

    // Animation players
    public AnimationPlayer primaryGfx;
    public AnimationPlayer secondaryGfx;
    
    // Grounded status
    public boolean grounded;

    // Death state
    public boolean dead;

    // Own slot index, and a value the games reuse
    public int slotIndex;
    public int deaths;
    
    // Particle effect slot
    public int effectSlot;
    
    /**
     * Timer and effectSlot start at -1, meaning unused.
     */
    public ActorState() {
        timer = -1;
        effectSlot = -1;
    }
    
    public ActorState(ActorState other) {
        // Fields left out by copyFrom stay at defaults: health, solid, paused, both players and
        // effectSlot, which becomes 0 rather than -1.
        copyFrom(other);
    }
    
    /** Copies the fields from the source state. */
    public final void copyFrom(ActorState other) {
        // health, solid, paused, the players and effectSlot are not copied.
        this.x = other.x;
        this.y = other.y;
        this.vx = other.vx;
        this.vy = other.vy;
        this.dx = other.dx;
        this.dy = other.dy;
        this.alive = other.alive;
        this.visible = other.visible;
        this.timer = other.timer;
        this.flags = other.flags;
        this.startTime = other.startTime;
        this.endTime = other.endTime;
        this.lastHitIndex = other.lastHitIndex;
        this.speed = other.speed;
        this.score = other.score;
        this.type = other.type;
        this.frameX = other.frameX;
        this.frameY = other.frameY;
        this.frameWidth = other.frameWidth;
        this.frameHeight = other.frameHeight;
        this.grounded = other.grounded;
        this.dead = other.dead;
        this.slotIndex = other.slotIndex;
        this.deaths = other.deaths;
    }
    
    /** Adds delta to the timer; when it reaches zero, sets the alive state. */
    public final void tick(int dt) {
        if (timer != -1) {
            // dt is added, so a negative dt counts down; the timer clamps at 0 and then stays
            // there.
            timer += dt;
            if (timer < 0) timer = 0;
            // Set every tick while the timer sits at 0.
            if (timer == 0) alive = grounded || dead;
        }
    }
}
