import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A computer-driven car, in the same units as Player.
 */
public final class Rival extends GameState {
    // The car's sprite group in its paint (see GameState.loadCarImages)
    private Image[] images;
    // Added to the car's top speed, in 1/65536 parts of it
    private int handicap;
    private boolean braking;

    /**
     * car is a row of frameDataA, paintRow a row of GameScene.paintTable.
     */
    public Rival(int car, int handicap, int paintRow) throws Exception {
        initFromConfig(loadIntArray(frameDataA[car][0]));
        this.isWide = frameDataA[car][2] != 0;
        this.handicap = handicap;
        this.images = loadCarImages(car, paintRow);
    }

    /**
     * One 31 ms step. While racing (state 2) the car heads for the inside of the bend 2048 units
     * ahead at its top speed changed by the handicap, up to 1/8 slower in sharp bends. It moves
     * aside, to its own side, when the car ahead (null for the leader) blocks that line and keeps
     * behind it while they overlap. It speeds up through its gears like the player's car, drag
     * included.
     */
    public void update(GameState ahead, Player player) {
        int before = this.speed;
        int v = this.speed >> 10;
        int target = 0;
        int line = this.lateral;
        if (this.state == 2) {
            TrackSegment bend = segmentAt(this.distance + 2048);
            line = bend.curve / 4;
            if (line > 900) {
                line = 900;
            }
            if (line < -900) {
                line = -900;
            }
            target = (int) ((long) this.unit * (65536 + this.handicap) >> 16);
            int sharp = bend.curve < 0 ? -bend.curve : bend.curve;
            target -= (int) ((long) target * (sharp < 8192 ? sharp : 8192) >> 16);
            if (ahead != null) {
                int gap = TrackSegment.wrapDistance(this.distance, ahead.distance);
                if (gap > 0 && gap < 1024 && ahead.lateral - line < 400 && line - ahead.lateral < 400) {
                    line = ahead.lateral + (this.lateral < ahead.lateral ? -450 : 450);
                }
                if (gap > 0 && gap < 512 && ahead.lateral - this.lateral < 320 && this.lateral - ahead.lateral < 320 && target > ahead.speed) {
                    target = ahead.speed;
                }
            }
        }
        int top = this.gearSpeeds.length - 1;
        int gear = 0;
        while (gear < top && this.speed >= this.gearSpeeds[gear] * 8 / 9) {
            gear++;
        }
        int pull = this.baseStep >> 4;
        if (this.speed < target) {
            this.speed += pull * this.gearSpeeds[top] / this.gearSpeeds[gear];
        } else {
            this.speed -= this.speed - target < this.unit >> 6 ? this.speed - target : this.unit >> 6;
        }
        this.speed -= (int) ((long) pull * this.speed / this.unit * this.speed / this.unit);
        if ((this.lateral > 1440 || this.lateral < -1440) && this.speed > this.scaledValues[3]) {
            this.speed -= this.unit >> 7;
        }
        if (this.speed < 0) {
            this.speed = 0;
        }
        this.braking = this.speed < before;
        int most = this.scaleFactor * v >> 12;
        int want = line - this.lateral >> 3;
        if (want > most) {
            want = most;
        }
        if (want < -most) {
            want = -most;
        }
        this.swerve += want - this.swerve >> 2;
        this.lateral += this.swerve + this.lateralSpeed;
        this.lateralSpeed = this.lateralSpeed * 3 / 4;
        if (this.lateral > 2048) {
            this.lateral = 2048;
        }
        if (this.lateral < -2048) {
            this.lateral = -2048;
        }
        this.distance += this.speed >> 10;
        if (this.hitTimer > 0) {
            this.hitTimer--;
        }
        this.updateBounds();
    }

    public void draw(Graphics g, int camDistance, int negCamLateral) {
        drawCar(g, camDistance, negCamLateral, this.images, this.swerve > 6 ? 1 : this.swerve < -6 ? -1 : 0, this.braking);
    }
}
