import javax.microedition.lcdui.Graphics;

public final class Marker extends Actor {

    public byte[] data;

    public final int getType() {
        return 3;
    }

    /**
     * A linked marker starts in phase 10 with linkId -1.
     */
    public Marker(boolean linked) {
        if (linked) {
            phase = 10;
            linkId = -1;
        }
    }

    protected final int passThrough(int value, int other) {
        return value;
    }

    protected final void onEnter() {
    }

    protected final void onTick(int tick) {
    }

    public final void onEvent(int event) {
    }

    protected final void onHit(int hit) {
    }

    /**
     * Two bytes for the type tag and the data length byte.
     */
    public final int getSerializedSize() {
        return 2 + (data == null ? 0 : data.length) + super.getSerializedSize();
    }

    public final int writeTo(byte[] buf, int offset) {
        buf[offset++] = 3;
        int pos = super.writeTo(buf, offset);
        if (data != null) {
            buf[pos++] = (byte) data.length;
            for (int i = 0; i < data.length; ++i) {
                buf[pos++] = data[i];
            }
        } else {
            buf[pos++] = 0;
        }
        return pos;
    }

    /**
     * Does not read the type tag that writeTo writes first, so the caller must already have
     * consumed it.
     */
    public final int readFrom(byte[] buf, int offset) {
        int pos = super.readFrom(buf, offset);
        if (buf[pos++] > 0) {
            data = new byte[buf[pos - 1]];
            for (int i = 0; i < data.length; ++i) {
                data[i] = buf[pos++];
            }
        }
        return pos;
    }

    /**
     * data[0] is the default slot, then pairs of (condition slot, slot to use); the first
     * condition slot equal to 3 wins. Result 0 draws frame 0, 1 or 2 draw frame 9.
     */
    public final void paintIcon(Graphics graphics, int camX, int camY) {
        if (data != null && GameScreen.state == 1) {
            byte value = data[0];
            for (int i = 1; i < data.length; i += 2) {
                if (GameScreen.getSlotValue(data[i]) == 3) {
                    value = data[i + 1];
                    break;
                }
            }
            int result;
            if ((result = GameScreen.getSlotValue(value)) == 0) {
                Renderer.drawSprite(graphics, 49, 0, FrameTimer.tick, posX - 3 - camX, posY - 35 - camY, 0);
            } else {
                if (result == 1 || result == 2) {
                    Renderer.drawSprite(graphics, 49, 9, FrameTimer.tick, posX - 3 - camX, posY - 35 - camY, 0);
                }
            }
        }
        super.paintIcon(graphics, camX, camY);
    }

    /**
     * Outside phase 9, queues stageTrigger once the player is within 11 + radius. It returns false
     * in that case.
     */
    public final boolean checkTrigger() {
        if (phase == 9) {
            return super.checkTrigger();
        }
        if (GameScreen.player != null && ByteUtil.distanceSq(posX, posY, GameScreen.player.posX, GameScreen.player.posY) < (11 + radius) * (11 + radius)) {
            GameScreen.pendingStage = stageTrigger;
        }
        return false;
    }

    /**
     * Moving the marker cancels its stage if that stage is the one queued.
     */
    public final void setPosX(int posX) {
        this.posX = posX;
        if (GameScreen.pendingStage == stageTrigger) {
            GameScreen.pendingStage = -1;
        }
    }
}
