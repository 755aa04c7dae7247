/*
 * Runnable that persists all data before the program closes: it logs, calls synAll on the lasting
 * service, then logs again. The second message appears only if synAll returns without throwing.
 */
package com.privelix.cache.thread;

import com.privelix.cache.service.impl.LastingService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 程序关闭前数据输出
 */
public class ShutDowm implements Runnable {

    private LastingService lastingService;
    private static final Log log = LogFactory.getLog(ShutDowm.class);

    public ShutDowm(LastingService lastingService) {
        this.lastingService = lastingService;
    }

    @Override
    public void run() {
        log.info("App ShutDowm......Start all data persistence");
        lastingService.synAll();
        log.info("Data persistence done......");
    }
}
