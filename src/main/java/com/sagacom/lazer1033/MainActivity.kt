package com.sagacom.lazer1033

import com.quavaren.wallaby.MainCommonActivity

class MainActivity : MainCommonActivity()
