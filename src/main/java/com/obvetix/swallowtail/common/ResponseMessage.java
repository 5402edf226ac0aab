/*
 * A fastjson JSON object with a numeric "code", an optional "msg" and optional "data", built
 * through the static factories and checked with hasError.
 */
package com.obvetix.swallowtail.common;

import com.alibaba.fastjson.JSONObject;

public class ResponseMessage extends JSONObject {

  public static final String CODE = "code";
  public static final String MSG = "msg";
  public static final String DATA = "data";

  public static ResponseMessage messageWithError(String msg) {

    return (ResponseMessage) new ResponseMessage()
      .fluentPut(CODE, ReturnCode.ERROR.ordinal())
      .fluentPut(MSG, msg);
  }

  /**
   * A null payload leaves out the "data" key entirely rather than storing null.
   */
  public static ResponseMessage messageWithSuccess() {
    return ResponseMessage.messageWithSuccess(null);
  }

  public static ResponseMessage messageWithSuccess(Object o) {

    ResponseMessage msg = (ResponseMessage) new ResponseMessage()
      .fluentPut(CODE, ReturnCode.SUCCESS.ordinal());

    if(o != null) {
      msg.put(DATA, o);
    }
    return msg;
  }

  static ResponseMessage messageWithReturnCode(ReturnCode code) {

    // Uses value where the other factories use ordinal; both give 0 for SUCCESS and 1 for ERROR.
    return (ResponseMessage) new ResponseMessage()
      .fluentPut(CODE, code.value);
  }

  public boolean hasError() {

      // fastjson's getIntValue reads a missing code as 0, so such a message counts as success.
      return this.getIntValue(CODE) == ReturnCode.ERROR.ordinal();
  }

  public void setData(Object data) {
    this.put(DATA, data);
  }

  public Object getData() {
    return this.get(DATA);
  }

  public String getMsg() {
    return this.getString(MSG);
  }
}
