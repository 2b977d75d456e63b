/*
 * Produces unique, rising numeric keys as strings: the millisecond time shifted left 12 bits, ORed
 * with a 12-bit sequence, under a lock.
 */
package com.eg.ftbl.common.keygen;

import org.springframework.stereotype.Component;

/**
 * <p>
 * 默认主键生成器：毫秒时间戳左移12位，加同一毫秒内的序号，生成按时间递增的唯一主键
 * </p>
 *
 */
@Component
public class DefaultKeyGenerator implements KeyGenerator {

    private static final long SEQUENCE_MASK = (1 << 12) - 1;

    private TimeService timeService = new TimeService();

    private long lastTime;

    private long sequence;

    @Override
    public synchronized String generateKey() {
        long currentTime = timeService.getCurrentMillis();
        // If the clock has not advanced, or has gone back, the sequence steps instead. Past 4095
        // it wraps to 0 and moves on to the next millisecond: time 100 with sequence 4095 is
        // followed by time 101 with sequence 0.
        if (currentTime <= lastTime) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                lastTime++;
            }
            currentTime = lastTime;
        } else {
            sequence = 0;
        }
        lastTime = currentTime;
        return String.valueOf(currentTime << 12 | sequence);
    }
}
