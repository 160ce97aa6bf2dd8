/*
 * Sends one text message at a time from a background thread. Either constructor first checks that
 * the wireless messaging API class is present, then starts a worker thread that waits on this
 * object's monitor. enqueue stores the number and text, sets pending and calls notify. run then
 * builds the address from the prefix and the stripped number, opens a connection, sends, closes
 * the connection and reports the outcome to the listener before it clears pending. Only one
 * request is held at a time, so a call made while pending is set is rejected.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 在后台线程中发送短信。
 */
public final class SmsSender implements Runnable {

    private SendListener listener = null; // 发送结果回调监听器
    private String suffix;                // 端口后缀，为 null 表示不添加
    private String prefix;                // 地址前缀
    private String number;                // 目标电话号码（发送前去除 +86/+ 前缀）
    private String content;               // 短信文本内容
    /**
     * Single-slot flag: enqueue sets it, and run clears it only after a send attempt has finished.
     */
    private boolean pending = false;      // 是否有待发送的任务
    private Thread worker = null;         // 后台工作线程

    /**
     * 构造发送器，不带发送结果回调。
     */
    public SmsSender() throws ClassNotFoundException {
        // 检测设备是否支持短信功能（如果没有短信API，此处抛出异常）
        Class.forName("javax.wireless.messaging.Message");
        this.listener = null;
        if (this.worker == null) {
            // The thread starts inside the constructor, so run can begin before construction
            // returns; it blocks in wait until a request is queued.
            this.worker = new Thread(this);
            this.worker.start();
        }
    }

    /**
     * 构造发送器，带发送结果回调。
     *
     * @param listener 发送结果回调，每次发送结束后被调用
     */
    public SmsSender(SendListener listener) throws ClassNotFoundException {
        // 检测设备是否支持短信功能
        Class.forName("javax.wireless.messaging.Message");
        // The listener is assigned before start(), so the worker thread sees it from its first
        // send.
        this.listener = listener;
        if (this.worker == null) {
            this.worker = new Thread(this);
            this.worker.start();
        }
    }

    // ---- 公开 API ----

    /**
     * 设置发送地址前缀。
     *
     * @param prefix 前缀字符串
     */
    public final synchronized void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * 加入发送队列并唤醒工作线程。
     * 如果当前已有发送任务在等待，本次调用被忽略（丢弃）。
     *
     * @param number  目标电话号码
     * @param content 短信文本
     * @param suffix  未使用，端口后缀总是被清空
     * @return true  任务已接受；false  队列忙，任务被丢弃
     */
    public final synchronized boolean enqueue(String number, String content, String suffix) {
        // A call made while a request is pending returns false and leaves the stored number and
        // text unchanged.
        if (!this.pending) {
            this.number = number;
            this.content = content;
            this.pending = true;
            // Because suffix is always cleared here, run always builds the address without the ":"
            // + suffix part.
            this.suffix = null;
            // The caller still holds the monitor, so the woken worker continues only after enqueue
            // returns.
            this.notify();
            return true;
        }
        return false;
    }

    // ---- 发送线程主循环 ----

    /**
     * 线程主循环：等待队列任务 → 构造发送地址 → 建立连接 → 发送短信 → 关闭连接。
     *
     * 地址为 prefix + 去掉 +86/+ 开头的号码，若有 suffix 则再加上 ":" + suffix。
     */
    public final void run() {
        while (true) {
            synchronized (this) {
                // The pending check covers a request queued before the worker first reached wait.
                // The whole send runs inside this synchronized block, so enqueue and setPrefix
                // wait until the send ends.
                if (!this.pending) {
                    try {
                        this.wait();
                    } catch (Exception e1) {
                    }
                }
                // 从完整号码（可能含 +86/+ 前缀）中提取裸号码（去掉国家代码）
                int nLen;
                String barePhone;
                // Examples: "+86123" gives "123", "+1234" gives "1234", and "123" is kept as is.
                // The nLen > 0 test keeps substring(0, 1) from throwing on an empty number.
                if ((nLen = number.length()) >= 3 && number.substring(0, 3).equals("+86")) {
                    barePhone = number.substring(3);
                } else if (nLen > 0 && number.substring(0, 1).equals("+")) {
                    barePhone = number.substring(1);
                } else {
                    barePhone = number;
                }
                MessageConnection msgConn = null;
                try {
                    // 构造完整发送地址
                    String sendAddr;
                    // The prefix is joined directly to the bare number with no separator, so
                    // prefix P and number 123 give "P123".
                    if (this.suffix != null) {
                        // 有端口后缀：prefix + 裸号码 + ":" + suffix
                        sendAddr = new StringBuffer().append(prefix).append(barePhone).append(":").append(suffix).toString();
                    } else {
                        // 无端口后缀：prefix + 裸号码
                        sendAddr = new StringBuffer().append(prefix).append(barePhone).toString();
                    }
                    boolean sent = false;
                    try {
                        // 建立连接并发送短信
                        msgConn = (MessageConnection) Connector.open(sendAddr);
                        TextMessage txtMsg = (TextMessage) msgConn.newMessage("text");
                        txtMsg.setAddress(sendAddr);
                        txtMsg.setPayloadText(content);
                        msgConn.send(txtMsg);
                        // sent becomes true only when send returns without throwing.
                        sent = true;
                    } catch (Exception ex) {
                        System.out.println(ex.getMessage());
                    } finally {
                        // Closing in finally releases the connection on both success and failure;
                        // an IOException from close is caught by the outer handler.
                        if (msgConn != null) {
                            msgConn.close();
                        }
                        // 无论发送成功与否，都回调通知
                        if (this.listener != null) {
                            this.listener.onSmsResult(sent);
                        }
                    }
                } catch (IOException ex) {
                    System.out.println(ex.getMessage());
                } catch (Exception ex1) {
                    System.out.println(ex1.getMessage());
                } finally {
                    // Clearing pending in finally frees the slot even after a failed send, so the
                    // next enqueue is accepted and the loop returns to the wait check.
                    this.pending = false;
                }
            }
        }
    }
}
