package com.xh.lkrdstu.videocache.download

// 没有 "?" 时返回空字符串
fun String.getPureUrl() = substringBefore("?", "")
