/**
 * Simulates a pool of particles stored in parallel arrays of fixed-point values. Three emitters
 * append particles after lastIndex: a ring burst, a random spread around an angle, and a stream
 * from a ring toward a target. update then ages, drags, accelerates and moves every live particle,
 * and drops the dead ones. Directions come from one static integer sine table that the first
 * constructor call builds for all instances; the cosine of an angle is read as the entry 90
 * degrees further on. Every emitter clamps its count to the free slots, so a full pool emits fewer
 * particles than asked.
 */
public final class ParticleSystem {
    /**
     * Set after the first build, so later instances reuse the same static table.
     */
    private static boolean tableReady = false;
    private static int angleCount = 360;
    private static short[] sineTable = new short[ParticleSystem.angleCount];
    private static final int fixedScale = 16384;
    public int capacity;
    /**
     * Index of the last live particle: slots 0 to lastIndex are live, and -1 means the pool is
     * empty.
     */
    public int lastIndex;
    public int[] life;
    public int[] velX;
    public int[] velY;
    public int[] posX;
    public int[] posY;
    public int accelX;
    public int accelY;
    /**
     * Constant drift added to velocity only when positions are moved; the constructor stores the
     * given offset shifted left by 8.
     */
    public int biasX;
    public int biasY;
    /**
     * Velocity loss per elapsed unit in 1/16384 steps, applied in update; 0 turns drag off.
     */
    public int drag;

    public ParticleSystem(int maxParticles, int accelX, int accelY, int offsetX, int offsetY, int drag, boolean initTable) {
        if (!tableReady) {
            initSineTable();
            tableReady = true;
        }


        life = new int[maxParticles];
        posX = new int[maxParticles];
        posY = new int[maxParticles];
        velX = new int[maxParticles];
        velY = new int[maxParticles];
        this.capacity = maxParticles;
        this.accelX = accelX;
        this.accelY = accelY;
        this.biasX = offsetX << 8;
        this.biasY = offsetY << 8;
        this.drag = drag;

        lastIndex = -1;
    }

    // Builds the sine table by stepwise rotation, one entry per degree
    private static void initSineTable() {
        int i = angleCount;
        // A discrete rotation feeds prevY and deltaY into each other, and prevX = prevY / c
        // becomes the entry. With angleCount 360, c is 57 and deltaY starts at 20520, so entry 0
        // is 0 and entry 1 is 360 / 57 = 6.
        int c = i * 100000 / 2 / 314159;
        int deltaY = c * i;
        int prevX = 0;
        int prevY = 0;
        for (int a = 0; a < i; a++) {
            prevX = prevY / c;
            deltaY -= prevX;
            prevY += deltaY / c;
            sineTable[a] = (short) prevX;
        }
    }

    public final void emitBurst(int maxParticles, int offsetX, int offsetY, int initSpeed, int speedRand, int defaultLife, int lifeRand) {
        // Clamps the count to the free slots: capacity 10 with lastIndex 6 turns a request for 5
        // into 3. A full pool gives 0, the loop never runs, and so the division by maxParticles is
        // never reached with zero.
        if (1 + maxParticles + lastIndex > capacity) {
            maxParticles = capacity - lastIndex - 1;
        }
        // Start positions are scaled by fixedScale to match the fixed-point positions that update
        // advances.
        offsetX *= fixedScale;
        offsetY *= fixedScale;
        for (int i = 0; i < maxParticles; i++) {
            // Spreads particles evenly round the circle: 4 particles get angles 0, 90, 180 and
            // 270.
            int angle = 360 * i / maxParticles;
            // Shifting by 90 degrees with one wrap turns the sine lookup into the cosine used for
            // the vertical component.
            int h = angle + 90;
            if (h >= 360) h += -360;

            int v = initSpeed;
            if (speedRand != 0) v += GameScreen.randomRange(-speedRand, speedRand);
            this.lastIndex++;
            this.life[this.lastIndex] = defaultLife;
            if (lifeRand != 0) this.life[this.lastIndex] += GameScreen.randomRange(-lifeRand, lifeRand);
            this.posX[this.lastIndex] = offsetX;
            this.posY[this.lastIndex] = offsetY;
            this.velX[this.lastIndex] = v * sineTable[angle];
            this.velY[this.lastIndex] = v * sineTable[h];
        }
    }

    public final void emitDirected(int maxParticles, int offsetX, int offsetY, int initSpeed, int speedRand, int startAngle, int range, int defaultLife, int lifeRand) {
        if (1 + maxParticles + this.lastIndex > this.capacity) {
            maxParticles = this.capacity - this.lastIndex - 1;
        }

        offsetX *= fixedScale;
        offsetY *= fixedScale;

        for (int i = 0; i < maxParticles; ++i) {
            // The offset drawn from randomRange lies between -(range/2 + 1) and range/2 + 1. The
            // single wrap each way keeps the table index within 0..359 only while startAngle is in
            // 0..359 and range/2 + 1 is at most 360.
            int angle = startAngle + GameScreen.randomRange(-(range / 2 + 1), 1 + range / 2);
            if (angle >= 360) angle += -360;
            if (angle < 0) angle += 360;

            int h = angle + 90;
            if (h >= 360) h += -360;
            int v = initSpeed;
            if (speedRand != 0) v += GameScreen.randomRange(-speedRand, speedRand);

            this.lastIndex++;
            this.life[this.lastIndex] = defaultLife;
            if (lifeRand != 0) this.life[this.lastIndex] += GameScreen.randomRange(-lifeRand, lifeRand);
            this.posX[this.lastIndex] = offsetX;
            this.posY[this.lastIndex] = offsetY;
            this.velX[this.lastIndex] = v * sineTable[angle];
            this.velY[this.lastIndex] = v * sineTable[h];
        }
    }

    public final void emitLine(int maxParticles, int centerX, int centerY, int outerRadius, int innerRadius, int targetX, int targetY, int initSpeed, int speedRand, int defaultLife, int lifeRand) {
        if (maxParticles + 1 + lastIndex > capacity) maxParticles = capacity - lastIndex - 1;

        for (int i = 0; i < maxParticles; ++i) {
            // Candidates come from ±(2*outerRadius + 1) and are redrawn until they land in the
            // ring. innerRadius must not exceed outerRadius, or no point qualifies and the loop
            // never ends.
            int p = GameScreen.randomRange(-(2 * outerRadius + 1), 2 * outerRadius + 1);
            int q = GameScreen.randomRange(-(2 * outerRadius + 1), 2 * outerRadius + 1);

            // Retry until the offset lies between the inner and outer radius
            while (p * p + q * q > outerRadius * outerRadius || p * p + q * q < innerRadius * innerRadius) {
                p = GameScreen.randomRange(-(2 * outerRadius + 1), 2 * outerRadius + 1);
                q = GameScreen.randomRange(-(2 * outerRadius + 1), 2 * outerRadius + 1);
            }

            int startX = p + centerX;
            int startY = q + centerY;

            int v = initSpeed;
            if (speedRand != 0) v += GameScreen.randomRange(-speedRand, speedRand);

            // Entry 90 sets the speed scale, so the direction comes only from dx and dy divided by
            // dist below.
            int velHor = v * sineTable[90];
            int dx = targetX - startX;
            int dy = targetY - startY;

            // A start point exactly on the target has no direction. It is skipped without using a
            // slot, so fewer particles may be emitted.
            if (dx == 0 && dy == 0) continue;

            // dx*dx + dy*dy must fit in an int before isqrt sees it.
            int dist = isqrt(dx * dx + dy * dy);

            lastIndex++;
            life[lastIndex] = defaultLife;
            if (lifeRand != 0) life[lastIndex] += GameScreen.randomRange(-lifeRand, lifeRand);
            posX[lastIndex] = startX * fixedScale;
            posY[lastIndex] = startY * fixedScale;
            // Heads the particle straight at the target: dx 3 and dy 4 give dist 5, so the
            // components are 3/5 and 4/5 of velHor.
            velX[lastIndex] = velHor * dx / dist;
            velY[lastIndex] = velHor * dy / dist;
        }
    }

    public final void update(int elapsed) {
        // The bound is re-read on each pass because removals shrink lastIndex.
        for (int i = 0; i < lastIndex + 1; i++) {
            int remaining = life[i] - elapsed;
            // A particle dies once its remaining life would be 0 or less, for example life 5 with
            // elapsed 5.
            if (remaining < 1) {
                // Dead particle: move the last one into this slot
                if (i == lastIndex) {
                    --lastIndex;
                    continue;
                }
                // Copying the last particle in keeps live slots packed in 0..lastIndex but
                // reorders them. i is stepped back so the moved particle is still processed in
                // this same call.
                life[i] = life[lastIndex];
                posX[i] = posX[lastIndex];
                posY[i] = posY[lastIndex];
                velX[i] = velX[lastIndex];
                velY[i] = velY[lastIndex];
                --lastIndex;
                --i;
                continue;
            }
            life[i] = remaining;
            if (drag != 0) {
                // Drag removes velocity*drag*elapsed/16384 before acceleration is added; drag 1638
                // with elapsed 1 removes about a tenth.
                velX[i] -= velX[i] * drag * elapsed >> 14;
                velY[i] -= velY[i] * drag * elapsed >> 14;
            }

            velX[i] += accelX * elapsed;
            velY[i] += accelY * elapsed;
            // The freshly updated velocity moves the position, and the shift by 4 divides each
            // step by 16.
            posX[i] += (velX[i] + biasX) * elapsed >> 4;
            posY[i] += (velY[i] + biasY) * elapsed >> 4;
        }
    }

    // Integer square root, one result bit per step
    public static final int isqrt(int i) {
        // Each pass tries adding bit k to v. Because k is 1 << n, step equals (2v + k) * k, the
        // growth of v squared, and i keeps the unused remainder. For isqrt(10), bit 2 gives v 2
        // with remainder 6, then bit 1 needs 5 and gives v 3, so it returns 3. Negative input
        // returns 0.
        int v = 0;
        for (int k = 1 << 15, n = 15; k != 0; k >>= 1, n--) {
            int step = ((v << 1) + k) << n;
            if (i >= step) {
                v += k;
                i -= step;
            }
        }
        return v;
    }
}
