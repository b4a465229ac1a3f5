import javax.microedition.lcdui.Graphics;

public final class Prop extends GameObject {

    public byte[] text;

    public final int getType() {
        return 3;
    }

    /**
     * A linked prop starts in phase 10 with target -1.
     */
    public Prop(boolean linked) {
        if (linked) {
            phase = 10;
            target = -1;
        }
    }

    protected final int passThrough(int value, int ignoreDefence) {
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
     * Two bytes for the type tag and the text length byte.
     */
    public final int saveSize() {
        return 2 + (text == null ? 0 : text.length) + super.saveSize();
    }

    public final int save(byte[] buf, int offset) {
        buf[offset++] = 3;
        int pos = super.save(buf, offset);
        if (text != null) {
            buf[pos++] = (byte) text.length;
            for (int i = 0; i < text.length; ++i) {
                buf[pos++] = text[i];
            }
        } else {
            buf[pos++] = 0;
        }
        return pos;
    }

    /**
     * Does not read the type tag that save writes first, so the caller must already have
     * consumed it.
     */
    public final int load(byte[] buf, int offset) {
        int pos = super.load(buf, offset);
        if (buf[pos++] > 0) {
            text = new byte[buf[pos - 1]];
            for (int i = 0; i < text.length; ++i) {
                text[i] = buf[pos++];
            }
        }
        return pos;
    }

    /**
     * text[0] is the default slot, then pairs of (condition slot, slot to use); the first
     * condition slot equal to 3 wins. Result 0 draws frame 0, 1 or 2 draw frame 9.
     */
    public final void paintIcon(Graphics graphics, int camX, int camY) {
        if (text != null && GameScreen.state == 1) {
            byte value = text[0];
            for (int i = 1; i < text.length; i += 2) {
                if (GameScreen.getQuestCounter(text[i]) == 3) {
                    value = text[i + 1];
                    break;
                }
            }
            int result;
            if ((result = GameScreen.getQuestCounter(value)) == 0) {
                Images.drawEffect(graphics, 49, 0, GameCanvas.timer, x - 3 - camX, y - 35 - camY, 0);
            } else {
                if (result == 1 || result == 2) {
                    Images.drawEffect(graphics, 49, 9, GameCanvas.timer, x - 3 - camX, y - 35 - camY, 0);
                }
            }
        }
        super.paintIcon(graphics, camX, camY);
    }

    /**
     * Outside phase 9, shows its name label (kind) once the player is within 11 + size. It returns false
     * in that case.
     */
    public final boolean checkTrigger() {
        if (phase == 9) {
            return super.checkTrigger();
        }
        if (GameScreen.player != null && ByteUtil.distanceSq(x, y, GameScreen.player.x, GameScreen.player.y) < (11 + size) * (11 + size)) {
            GameScreen.areaNameIndex = kind;
        }
        return false;
    }

    /**
     * Moving the prop hides its label if that label is the one shown.
     */
    public final void setPosX(int posX) {
        this.x = posX;
        if (GameScreen.areaNameIndex == kind) {
            GameScreen.areaNameIndex = -1;
        }
    }
}
