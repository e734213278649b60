package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The scene of world-map slot 9. Its game is not in the sources; this only runs the scene
 * protocol shared by the other scenes: intro text, goal, a timed round, result and hand-back.
 */
public final class IntroScene extends ArrowBurstScene {

    public IntroScene() {
        super(null, 0, 0);
    }

    public final void onStart() {
        this.threshold1 = 1;
        this.threshold2 = 2;
        this.threshold3 = 3;
        // Milliseconds, run down by onUpdate.
        this.maxTimer = 10000;
        // The round starts full. The bar below is scaled to the same 10000 ms.
        this.timer = this.maxTimer;
        this.newBest = false;
        this.game.layout(this, 7);
        // The bar's full length is the round time.
        this.game.setBarParams(this.maxTimer, 16380928, 16331776);
        this.game.primaryWorker.reset();
        this.game.primaryWorker.enqueue(53, (char[][])null);
        this.state = 0;
    }

    public final void onUpdate(int dt) {
        switch (this.state) {
            case 0:
                // State 0 lasts a single update and then moves on to 3.
                this.state = 3;
                return;
            case 1:
                this.timer -= dt;
                this.checkScoreThresholds();
                if (this.score > GameScreen.bestScores[GameScreen.selectedGame]) {
                    this.newBest = true;
                }
                // checkScoreThresholds may already have moved the state to 4. The time-out does
                // not override that.
                if (this.timer <= 0 && this.state != 4) {
                    this.timer = 0;
                    this.showResultText();
                }
                return;
            case 2:
                this.game.finishRound();
                return;
            case 3:
                this.showScoreText();
                return;
            case 4:
                this.handleBonusInput();
                return;
        }
    }

    public final void onRender(Graphics g) {
        // 16777215 is white (0xFFFFFF). The whole view is cleared before the HUD is drawn.
        g.setColor(16777215);
        g.fillRect(0, 0, viewWidth, viewHeight);
        this.game.paintHud(g);
    }
}
