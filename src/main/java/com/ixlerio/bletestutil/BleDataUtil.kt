/*
 * Builds nine-byte command frames for a BLE device, one method per command, and prints some frames
 * as hex. Every frame starts with 0x1D and ends with 0xd1. The second byte is a command code that
 * differs per method, except that both time-sync variants use 0xb. Arguments come next, and unused
 * slots are filled with 0xff. The methods keep no state and may be called in any order. Each
 * argument keeps only its low eight bits through toByte, so 300 becomes 0x2C.
 */
package com.ixlerio.bletestutil

import java.util.Calendar
import kotlin.text.toHexString

class BleDataUtil {
    // 关闭开启
    fun getNewOpenOrCloseData(type: Int, isOpen: Boolean): ByteArray {
        val by = byteArrayOf(
            0x1D,
            0x4,
            type.toByte(),
            if (isOpen) 0xf else 0x0, // 根据 isOpen 变量决策 0xf :0x0
            0xff.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xd1.toByte(),
        )
        return by
    }

    // 获取时间同步数据
    fun getNewSynchronizationTimeData(isSetTime: Boolean): ByteArray {
        return if (isSetTime) {
            val calendar = Calendar.getInstance()
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)
            val second = calendar.get(Calendar.SECOND)
            val week = calendar.get(Calendar.DAY_OF_WEEK)
            val by = byteArrayOf(
                0x1D,
                0xb,
                0x1,
                hour.toByte(),
                minute.toByte(),
                second.toByte(),
                week.toByte(),
                0xff.toByte(),
                0xd1.toByte(),
            )
            print("同步数据:")
            by.forEach {
                print("  0x" + it.toHexString())
            }
            println()
            by
        } else {
            // 通用开机时间同步
            val by = byteArrayOf(
                0x1D,
                0xb,
                0x2,
                0xff.toByte(),
                0xff.toByte(),
                0xff.toByte(),
                0xff.toByte(),
                0xff.toByte(),
                0xd1.toByte(),
            )
            by
        }

    }


    // RGB点击调色板和自定义调色板数据
    fun getNewColorData(type: Int, red: Int, green: Int, blue: Int): ByteArray {
        val by = byteArrayOf(
            0x1D,
            0x5,
            type.toByte(),
            red.toByte(),
            green.toByte(),
            blue.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xd1.toByte(),
        )
        printlnToByteArray(by)
        return by
    }

    // 亮度切换
    fun getNewBrightnessData(type: Int = 0, brightness: Int): ByteArray {
        val by = byteArrayOf(
            0x1D,
            0x1,
            type.toByte(),
            brightness.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xd1.toByte(),
        )
        return by
    }

    // 速度
    fun getNewSpeedData(speed: Int): ByteArray {
        val by = byteArrayOf(
            0x1D,
            0x2,
            speed.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xd1.toByte(),
        )
        return by
    }

    // 模式
    fun getNewModelData(type: Int, model: Int): ByteArray {
        val by = byteArrayOf(
            0x1D,
            0x3,
            type.toByte(),
            model.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xd1.toByte(),
        )
        return by
    }

    // 发送外接Mic状态
    fun getNewExternalMicModel(model: Int): ByteArray {
        val by = byteArrayOf(
            0x1D,
            0x6,
            (model+1).toByte(),  // 发送值为 model + 1
            0xff.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xd1.toByte(),
        )
        return by
    }


    // 定时功能
    fun getNewSetTimerData(
        type: Int,
        isOpen: Boolean,
        hour: Int,
        min: Int,
        weeks: Int,
        flag: Boolean,
    ): ByteArray {
        // flag 为 true 时置 weeks 的最高位
        var weeksNum = if (flag) 0b10000000 + weeks else weeks
        // Example: flag true with weeks 0b0000101 gives weeksNum 133, sent as 0x85; with flag
        // false the byte is 0x05. The on/off byte follows the same 0xf/0x0 rule as
        // getNewOpenOrCloseData.
        val by = byteArrayOf(
            0x1D,
            0xa,
            type.toByte(),
            if (isOpen) 0xf else 0x0,
            hour.toByte(),
            min.toByte(),
            weeksNum.toByte(),
            0xff.toByte(),
            0xd1.toByte(),
        )

        print("定时数据:")
        by.forEach {
            print("  0x" + it.toHexString())
        }
        println()
        return by
    }

    // 灯珠顺序，未匹配的顺序按 0x1 发送
    fun getNewLineSequenceData(str: String): ByteArray {
        // Only these exact, case-sensitive strings get codes 0x2 to 0x6; anything else, such as
        // "RGB" or lowercase input, is sent as 0x1.
        val lightType = when (str) {
            "RBG" -> {
                0x2
            }
            "BRG" -> {
                0x3
            }
            "BGR" -> {
                0x4
            }
            "GRB" -> {
                0x5
            }
            "GBR" -> {
                0x6
            }
            else -> {
                0x1
            }
        }
        val by = byteArrayOf(
            0x1D,
            0x9,
            lightType.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xd1.toByte(),
        )
        return by
    }

    // 点数
    fun getNewPointData(point: Int): ByteArray {
        // Sends point as two bytes, low byte first: 300 (0x012C) goes out as 0x2C then 0x01. Bits
        // above the sixteenth are dropped.
        val by = byteArrayOf(
            0x1D,
            0x8,
            (point and 0xff).toByte(),
            ((point shr 8) and 0xff).toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xd1.toByte(),
        )
        return by
    }

    // 灵敏度
    fun getNewSensitivityData(sensitivity: Int): ByteArray {
        val by = byteArrayOf(
            0x1D,
            0x7,
            sensitivity.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xff.toByte(),
            0xd1.toByte(),
        )
        return by
    }


    /**
     * Prints a label, then every byte as "0x" plus two lowercase hex digits, all on one line.
     */
    fun printlnToByteArray(byteArray: ByteArray) {
        print("发送数据:")
        byteArray.forEach {
            print("  0x" + it.toHexString())
        }
        println()
    }

    companion object {
        private var bleDataUtil: BleDataUtil? = null

        /**
         * Creates the shared instance on the first call and returns that same object afterwards.
         */
        fun getInstance(): BleDataUtil {
            if (bleDataUtil == null) {
                bleDataUtil = BleDataUtil()
            }
            return bleDataUtil!!
        }
    }

}
