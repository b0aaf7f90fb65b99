package com.sybenex.android.mop

/**
 * 반복결제 이벤트 결과값 전달을 위한 리스너 클래스
 */
interface OnPurchaseRepeatedlyEventListener {
    /**
     * 반복결제 이벤트 결과값에 따라 Callback 되는 데이터 형식
     * @param apiDomain : api 정보
     * @param jsonData : json 포맷으로 전달되는 데이터값
    */
    fun onCustomValueEvent(apiDomain: Int, jsonData: String)
}
