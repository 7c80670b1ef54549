/**
 * One particle of a ParticleEffect: position, speed per update, the acceleration added to dy,
 * updates left to live and the spark size in pixels.
 */
public final class Particle {
    int x;
    int y;
    int dx;
    int dy;
    int accel;
    int life;
    int size;
}
