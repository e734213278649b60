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
    
    // Level/experience
    public int level;
    
    // Score
    public int score;
    
    // Paused state
    public boolean paused;
    
    // Bit flags
    public int flags;
    
    // Start and end time
    public long startTime;
    public long endTime;
    
    // Ammo/resources
    public int ammo;
    public int lives;
    public int shield;
    public int armor;
    public int energy;

    // Animation players
    public AnimationPlayer primaryGfx;
    public AnimationPlayer secondaryGfx;
    
    // Grounded status
    public boolean grounded;

    // Death state
    public boolean dead;

    // Statistics
    public int kills;
    public int deaths;
    
    // Target ID
    public int targetId;
    
    /**
     * Timer and targetId start at -1, meaning unused.
     */
    public ActorState() {
        timer = -1;
        targetId = -1;
    }
    
    public ActorState(ActorState other) {
        // Fields left out by copyFrom stay at defaults: health, solid, paused, both players and
        // targetId, which becomes 0 rather than -1.
        copyFrom(other);
    }
    
    /** Copies the fields from the source state. */
    public final void copyFrom(ActorState other) {
        // health, solid, paused, the players and targetId are not copied.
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
        this.level = other.level;
        this.speed = other.speed;
        this.score = other.score;
        this.ammo = other.ammo;
        this.lives = other.lives;
        this.shield = other.shield;
        this.armor = other.armor;
        this.energy = other.energy;
        this.grounded = other.grounded;
        this.dead = other.dead;
        this.kills = other.kills;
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
