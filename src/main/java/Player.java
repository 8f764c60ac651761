import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player's car. Keys arrive through signal as Game queues them: press 384..388 and release
 * 640..644 of LEFT, RIGHT, UP, DOWN and FIRE. UP or FIRE accelerates, DOWN brakes, LEFT and
 * RIGHT steer; the gears change by themselves. Speed is in the units GameScene shows as
 * km/h = speed * 2 >> 10, and one 31 ms step moves the car speed >> 10 along the track.
 */
public final class Player extends GameState {
    // The car's sprite group in the chosen paint (see GameState.loadCarImages)
    public static Image[] frameImages;
    // Background of the race time row that drawHud draws
    public static Image speedBar;
    public static Image cockpitImage;
    public static Image wheelImage;
    public static Image hoodImage;
    public static Image mirrorImage;
    public static Image nitroImage;
    public static Image crashImage;
    public static Image smokeImage;
    public static Image sparkImage;
    public static Image trailImage;
    public static Image dashImage;
    // Camera pitch: the rise of the road over the next 512 units, << 8
    public int pitch;
    // Engine speed, 100 at idle up to 1000
    public int rpm;
    // 0 is neutral (shown as N), then 1 up to the car's gear count
    public int gear;
    public int topSpeed;
    // Held keys, bit n for code 128 + n: LEFT, RIGHT, UP, DOWN, FIRE
    private int keys;
    private int steerInput;

    public static void loadAssets() {
        speedBar = ResourceCache.getImage(54);
    }

    /**
     * car is a row of frameDataA, paintRow a row of GameScene.paintTable.
     */
    public Player(int car, int paintRow) throws Exception {
        initFromConfig(loadIntArray(frameDataA[car][0]));
        // The car's top speed: the top gear's pull and the drag balance there.
        this.topSpeed = this.unit;
        this.isWide = frameDataA[car][2] != 0;
        frameImages = loadCarImages(car, paintRow);
    }

    public void signal(int key) {
        if (key >= 384 && key <= 388) {
            this.keys |= 1 << key - 384;
        } else if (key >= 640 && key <= 644) {
            this.keys &= ~(1 << key - 640);
        }
    }

    /**
     * The race is left for the pause menu: no key stays held.
     */
    public void pause() {
        this.keys = 0;
    }

    /**
     * Steering besides the keys: -1 left, 0 none, 1 right.
     */
    public void setSteer(int steer) {
        this.steerInput = steer;
    }

    /**
     * Back on the grid, one slot behind the rivals' first (GameScene.resetState places them).
     */
    public void reset() {
        this.gear = 0;
        this.rpm = 100;
        this.pitch = 0;
        this.keys = 0;
        reset(512, 640);
    }

    /**
     * One 31 ms step. The keys count only while racing (state 2); on the grid (1) UP and FIRE
     * only rev the engine, and after the finish (3) the car rolls out.
     */
    public void update() {
        int held = this.state == 2 ? this.keys : 0;
        int top = this.gearSpeeds.length - 1;
        // The top gear gains baseStep / 16 per step, lower gears more in the ratio of their speeds.
        int pull = this.baseStep >> 4;
        if (this.gear == 0) {
            if (this.state != 3 && (this.keys & 0x14) != 0) {
                this.rpm += 50;
            } else {
                this.rpm -= 25;
            }
            if ((held & 0x14) != 0) {
                this.gear = 1;
            }
        }
        if (this.gear > 0) {
            if ((held & 0x14) != 0) {
                this.speed += pull * this.gearSpeeds[top] / this.gearSpeeds[this.gear - 1];
            } else {
                this.speed -= this.unit >> 10;
            }
            if ((held & 8) != 0) {
                this.speed -= this.unit >> 6;
            }
        }
        // Drag grows with the square of the speed and equals the top gear's pull at topSpeed.
        this.speed -= (int) ((long) pull * this.speed / this.unit * this.speed / this.unit);
        // Off the road (past the shoulders) the car slows to scaledValues[3], 3/8 of topSpeed.
        if ((this.lateral > 1440 || this.lateral < -1440) && this.speed > this.scaledValues[3]) {
            this.speed -= this.unit >> 7;
        }
        if (this.speed < 0) {
            this.speed = 0;
        }
        if (this.gear > 0) {
            if (this.speed > this.gearSpeeds[this.gear - 1]) {
                this.speed = this.gearSpeeds[this.gear - 1];
            }
            this.rpm = 100 + 900 * this.speed / this.gearSpeeds[this.gear - 1];
            if (this.rpm >= 900 && this.gear <= top) {
                this.gear++;
            } else if (this.rpm < 500 && this.gear > 1) {
                this.gear--;
            }
        }
        if (this.rpm > 1000) {
            this.rpm = 1000;
        }
        if (this.rpm < 100) {
            this.rpm = 100;
        }
        // Steering moves the car sideways up to scaleFactor * v >> 12 per step (v = speed >> 10);
        // a bend pushes it outwards by curve * v * v >> 21.
        int v = this.speed >> 10;
        int dir = this.steerInput + ((held >> 1) & 1) - (held & 1);
        int target = dir * (this.scaleFactor * v >> 12);
        this.swerve += target - this.swerve >> 2;
        TrackSegment segment = segmentAt(this.distance);
        this.lateral += this.swerve + this.lateralSpeed - (int) ((long) segment.curve * v * v >> 21);
        this.lateralSpeed = this.lateralSpeed * 3 / 4;
        if (this.lateral > 2048) {
            this.lateral = 2048;
        }
        if (this.lateral < -2048) {
            this.lateral = -2048;
        }
        this.distance += v;
        // The distance driven near top speed counts towards the awards of GameScene.misses.
        if (this.state == 2 && this.speed >= this.topSpeed * 9 / 10) {
            GameScene.misses += v;
        }
        this.pitch = heightAt(this.distance + 512) - heightAt(this.distance) << 8;
        if (this.hitTimer > 0) {
            this.hitTimer--;
        }
        this.updateBounds();
    }

    private static int heightAt(int distance) {
        TrackSegment segment = segmentAt(distance);
        int into = distance % TrackSegment.getTotalLength() - segmentStart;
        return segmentRise + (segment.rise * (8192 - Random.cos(4096 * into / segment.length)) >> 14);
    }

    /**
     * A hard side hit also kicks the camera.
     */
    public void bounce(boolean right, boolean behind) {
        GameScene.shake = 24;
        super.bounce(right, behind);
    }

    public void draw(Graphics g, int camDistance, int negCamLateral) {
        int dir = this.steerInput + ((this.keys >> 1) & 1) - (this.keys & 1);
        drawCar(g, camDistance, negCamLateral, frameImages, this.state == 2 ? dir : 0, (this.keys & 8) != 0);
    }

    /**
     * The race time row of the HUD (the total once finished, blank in the countdown).
     */
    public void drawHud(Graphics g, int y) {
        g.drawImage(speedBar, 128 - speedBar.getWidth(), y, Graphics.TOP | Graphics.LEFT);
        int time = this.state == 3 ? GameScene.totalTime : GameScene.raceClock;
        String text = time > 0 ? GameScene.formatTime(time).toString() : Game.blankText;
        Font.textFont.draw(text, 128 - Font.textFont.charWidth * 7, y + (speedBar.getHeight() - Font.textFont.height) / 2, g);
    }
}
