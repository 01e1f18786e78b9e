/*
 * Builds signed health-card requests, checks that the calling application is authorized, and sends
 * the requests to a server on a background thread, reporting every result to a caller-supplied
 * Handler. Each public request method builds a biz_content object and wraps it with common
 * parameters. summary then adds an SM3 digest and optional SM4 encryption, and paraChecked
 * rebuilds the hashed form and runs AppVerify. Success queues a REQ_MSG_* message and failure an
 * ERROR_MSG_* message to the processor thread, whose ProcessorHandler posts the request with
 * HttpUtils and forwards a RESPONSE_MSG_* message to the app handler. Configuration lives in
 * static fields shared by all instances, so sdk_config, sdk_seturl and, for check type "1",
 * sdk_setVerify must run after construction and before any request.
 */
package com.melrevik.ehelathcardsdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.melrevik.ehelathcardsdk.SM4.SM4Utils;
import com.isc.sdk.SDKVerifier;
import com.isc.sdk.util.ApplicationVerifier;
import com.isc.sdk.util.SM3;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public request methods build, sign and verify on the caller's thread; only the HTTP round trip
 * and the error reporting run on the processor thread.
 */
public class SDKHelper {

	/**
	 * Bound to the private processor thread and fed both request and error messages, so all
	 * outcomes for one instance are handled one at a time in the order they were queued.
	 */
	private final Handler mProcessorHandler;
	/**
	 * Caller's handler; every outcome reaches it as a RESPONSE_MSG_* message whose arg1 is the
	 * request type and whose obj is either the server response text or an error text.
	 */
	private final Handler mAppHandler;

	/**
	 * Combined with the request type by HttpUtils.getUrl; static, so the last sdk_seturl call on
	 * any instance applies to all of them.
	 */
	private static String mUrl;
	
	/**
	 * Selects the check in AppVerify: "0" and "1" pick a verifier, and any other value, including
	 * the empty string set by the constructor, makes every request fail verification.
	 */
	private static String mAppType = "0";
	//0：使用ApplicationVerifier校验应用；1：使用SDKVerifier校验
	
	private static String mAppId;//APP
	/**
	 * Read only by check type "1"; unlike the other settings, the constructor does not clear it.
	 */
	private static String mName;//名称
	/**
	 * Concatenated after the JSON text before hashing: text {"method":"x"} with secret s hashes
	 * the string {"method":"x"}s.
	 */
	private static String mAppSecret;//应用密钥，参与摘要计算
	/**
	 * Used together with mPin only by check type "0", which re-initializes ApplicationVerifier on
	 * every request.
	 */
	private static String mSystemKey;//系统字符串
	private static String mPin;//用户PIN码
	
	/**
	 * Starts a dedicated HandlerThread for network work and clears the shared configuration, so
	 * creating an instance discards values that were set through any earlier instance.
	 */
	public SDKHelper(Handler appHandler) {
		
		HandlerThread processorThread = new HandlerThread("processor-thread");
        processorThread.start();
		mProcessorHandler = new ProcessorHandler(processorThread.getLooper());
		mAppHandler = appHandler;
		
		mUrl = "";
		mAppType = "";
		
		mAppId = "";		
		mAppSecret = "";
		mSystemKey = "";
		mPin = "";
	}
	
	
	/**
	 * 配置用户信息接口
	 * @param appType 应用校验方式
	 * @param appId 应用ID
	 * @param appSecret 应用密钥
	 * @param systemKey 系统字符串
	 * @param pin 用户PIN码
	 */	
	public void sdk_config(
    		String appType,
			String appId,
			String appSecret,
			String systemKey,
			String pin)
	{
		// Nothing is validated here; an unrecognized appType only shows up later as a verification
		// failure on each request.
		mAppType = appType;
		
		mAppId = appId;		
		mAppSecret = appSecret;
		mSystemKey = systemKey;
		mPin = pin;
	}
	
	/**
	 * 设置服务器地址
	 * @param url 服务器后台处理网址
	 */	
    public boolean sdk_seturl(String url) {
    	// Always returns true; the address is first used when the processor thread posts a
    	// request.
    	mUrl = url;
    	return true;
    }  
    
    //设置SDK校验名称
    public boolean sdk_setVerify(String name)
    {
    	mName = name;
    	return true;
    }
    
    /**
     * Runs the SDK check with a fixed name and prints the result code; both parameters are ignored
     * and no instance state is touched.
     */
    public static void sdktest(String data, String digest) {
    	
    	int ret = 0;
    	String name = "复旦微电子健康卡";
		ret = SDKVerifier.VerifySDK(name);
		System.out.println(ret);
    	
    }
    
	//校验应用是否授权
	private boolean AppVerify(String data, String digest) {    	

    	boolean ret = false;
    	switch(mAppType)
    	{
    	case "0":
	    	// Initialization is repeated on every call, using the key and PIN stored by
	    	// sdk_config.
	    	if(0 != ApplicationVerifier.initialize(mSystemKey, mPin))
	    	{
	    		System.out.println("初始化应用验证器失败！");
	    		return ret;
	    	}		
	    	
	    	// data is the JSON text without the digest key and with plaintext biz_content. It is
	    	// checked against the digest the caller passed to the request method, not the one
	    	// summary computed.
	    	if(0 != ApplicationVerifier.verifyApplication(mAppId, data, digest))
	    	{		
	    		System.out.println("验证应用授权失败");
	    		return ret;
	    	}
	    	ret = true;
	    	break;
    	case "1":
    		
    		int retVerify = SDKVerifier.VerifySDK(mName);
    		System.out.println("SDK校验name="+mName);
    		// Example: a result of 0 or -1 passes, while 2 fails and is printed.
    		if(retVerify > 0)
    		{
    			System.out.println("验证应用授权失败,value="+retVerify);
        		return ret;
    		}
    		ret = true;
    		System.out.println(retVerify);
    		break;
    		// An unknown type leaves ret false, so the request is reported as unauthorized.
    		default:
    			break;
    	}
    	
    	return ret; 
    }
    
    /**
     * Keeps two independent copies of the request. wholeJson is returned untouched for sending,
     * while originalJson is reduced to the form that was hashed and checked with tmpDigest. On any
     * failure it queues an ERROR_MSG_* message carrying type and returns null, so callers only
     * need to stop.
     */
    private JSONObject paraChecked(JSONObject data, int type, String tmpDigest) {
    	
    	
    	JSONObject wholeJson = null;
    	
    	JSONObject originalJson = null;
		// Re-parsing the text yields separate objects, so removing and replacing keys in
		// originalJson cannot change what is sent.
		String jsonStr = data.toString();
		try {
			wholeJson = new JSONObject(jsonStr);
			originalJson = new JSONObject(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	if(null == wholeJson || null == originalJson)
    	{
    		// type is autoboxed to Integer, and the handler unboxes it again from msg.obj.
    		Message msg = Message.obtain(mProcessorHandler, Commons.ERROR_MSG_PARAM, type);
    		mProcessorHandler.sendMessage(msg);
        	return null;   
    	}    	
    	
    	// A missing enc_type counts as plain; the comparison ignores case, so "sm4" also triggers
    	// decryption.
    	String enc_type = originalJson.optString("enc_type", "PLAIN");
    	if(enc_type.equalsIgnoreCase("SM4"))
    	{
    		String biz_content = originalJson.optString("biz_content", "");
    		// Reverses the encryption that summary applied, so the verified text holds the
    		// biz_content object instead of the ciphertext string.
    		biz_content = decryptData_ECB(biz_content);   		
    		JSONObject jsonBizContent = JsonHelper.getJsonObject(biz_content);
    		originalJson.remove("biz_content");
    		try {
    			originalJson.put("biz_content", jsonBizContent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
		
		// summary added the digest only after hashing, so the digest key must be absent from the
		// text being verified.
		originalJson.remove("digest");

    	String originalStr = originalJson.toString();
    	boolean verifyok = AppVerify(originalStr, tmpDigest);
    	if(!verifyok)
    	{
    		Message msg = Message.obtain(mProcessorHandler, Commons.ERROR_MSG_VERIFY, type);
    		mProcessorHandler.sendMessage(msg);
        	return null;   
    	}
    	   	
    	// This copy still carries the digest and, for SM4, the encrypted biz_content.
    	return wholeJson;
    }
    
    /**
     * Delegates to a new SM4Utils in ECB mode; summary calls it when enc_type is SM4, and the
     * ciphertext is also printed to standard output.
     */
    public String encryptData_ECB(String plainText) {    	
        SM4Utils sm4 = new SM4Utils();        
        System.out.println("ECB模式");
        String cipherText = sm4.encryptData_ECB(plainText);
        System.out.println("密文: " + cipherText);
        System.out.println("");
        
        return cipherText;
    }
    
    /**
     * Inverse of encryptData_ECB; paraChecked parses the result back into the biz_content object.
     */
    public String decryptData_ECB(String cipherText) {    	
    	
        SM4Utils sm4 = new SM4Utils();
        System.out.println("密文: " + cipherText);
        System.out.println("ECB模式");
        String plainText = sm4.decryptData_ECB(cipherText);
        System.out.println("");
        
        return plainText;
    }
    
	/**
	 * Always returns null.
	 */
	private JSONObject data() {
		
		JSONObject jsonObj = null;
			
		return jsonObj;   	
	} 
	
	/**
	 * Mutates and returns paraJson itself. The digest is SM3 over the JSON text as it stands on
	 * entry, with plaintext biz_content and no digest key, followed by mAppSecret. Only after
	 * hashing is the digest put and, for SM4, biz_content replaced by the ciphertext of bizJson's
	 * text. Hashing any later would cover the digest or the ciphertext, and paraChecked could not
	 * rebuild the hashed input.
	 */
	private JSONObject summary(JSONObject paraJson, JSONObject bizJson) {
		
		String strData = paraJson.toString();					
		String biz_content = bizJson.toString();
		
		// getBytes uses the platform default charset, which is UTF-8 on Android.
		String digest = SM3.digest((strData + mAppSecret).getBytes());	
		
		String enc_type = paraJson.optString("enc_type", "PLAIN");
		try {
			paraJson.put("digest", digest);
			if(enc_type.equalsIgnoreCase("SM4"))
			{
				String cipherText = encryptData_ECB(biz_content);
				paraJson.remove("biz_content");
				paraJson.put("biz_content", cipherText);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

    	return paraJson;   	
	} 
	
	/**
	 * Builds the common envelope, putting biz_content last and leaving it out when jsonObjBiz is
	 * null. A JSONException from put is only printed, and the partly filled object is still
	 * returned.
	 */
	public JSONObject getAllParaJson(
			String method, 
			String app_id, 
			String term_id, 
			String version, 
			String timestamp, 
			String digest_type, 
			String enc_type, 
			JSONObject jsonObjBiz) {
		
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject();
			jsonObj.put("method", method);
			jsonObj.put("app_id", app_id);
			jsonObj.put("term_id", term_id);
			jsonObj.put("version", version);
			jsonObj.put("timestamp", timestamp);
			jsonObj.put("digest_type", digest_type);
			jsonObj.put("enc_type", enc_type);
			if(null != jsonObjBiz)
			{
				jsonObj.put("biz_content", jsonObjBiz);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

    	return jsonObj;   	
	} 
	
	/**
	 * The seven required fields are always put. The five optional ones are put only when
	 * non-empty, so callers pass "" to leave one out, and those arguments must not be null because
	 * length() is called on them.
	 */
	public JSONObject getBizJson_register(
			String register_no, 
			String register_time, 
			String apply_type, 
			String id_type, 
			String id_no, 
			String name, 
			String gender, 
			String birthday, 
			String cellphone, 
			String telephone, 
			String address, 
			String unit) {
		
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject();
			jsonObj.put("register_no", register_no);
			jsonObj.put("register_time", register_time);
			jsonObj.put("apply_type", apply_type);
			jsonObj.put("id_type", id_type);
			jsonObj.put("id_no", id_no);
			jsonObj.put("name", name);
			jsonObj.put("gender", gender); 
			if(birthday.length() > 0)
			{
				jsonObj.put("birthday", birthday);
			}
			if(cellphone.length() > 0)
			{
				jsonObj.put("cellphone", cellphone);
			}
			if(telephone.length() > 0)
			{
				jsonObj.put("telephone", telephone);
			}
			if(address.length() > 0)
			{
				jsonObj.put("address", address);
			}
			if(unit.length() > 0)
			{
				jsonObj.put("unit", unit);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
    	return jsonObj;   	
	} 
	/**
	 * Builds the register body, wraps it, signs it with summary and checks it with paraChecked. It
	 * then queues the request, and the reply arrives later on the app handler as
	 * RESPONSE_MSG_REGISTER. The digest argument is never sent; it is only the value AppVerify
	 * compares against.
	 */
	public void register(
			String method, 
			String app_id, 
			String term_id, 
			String version, 
			String timestamp, 
			String digest_type, 
			String digest, 
			String enc_type,
			String register_no, 
			String register_time, 
			String apply_type, 
			String id_type, 
			String id_no, 
			String name, 
			String gender, 
			String birthday, 
			String cellphone, 
			String telephone, 
			String address, 
			String unit) {
		
		
		JSONObject bizJson = getBizJson_register(register_no, 
				register_time, 
				apply_type, 
				id_type, 
				id_no, 
				name, 
				gender, 
				birthday, 
				cellphone, 
				telephone, 
				address, 
				unit);

		JSONObject data = getAllParaJson(
				method, 
				app_id, 
				term_id, 
				version, 
				timestamp, 
				digest_type, 
				enc_type,
				bizJson);
		
		
		// summary returns data itself, so jsonObj and data refer to the same object.
		JSONObject jsonObj = summary(data, bizJson);
			
		// A null result means an error message is already queued for the app, so returning
		// silently is enough here.
		JSONObject wholeJson = paraChecked(jsonObj, Commons.REGISTER, digest);
    	if(null == wholeJson)
    	{
        	return;   
    	}
    	
    	// wholeJson travels in msg.obj, and ProcessorHandler casts it back to JSONObject.
    	Message msg = Message.obtain(mProcessorHandler, Commons.REQ_MSG_REGISTER, wholeJson);
		mProcessorHandler.sendMessage(msg);
    	
	} 
	
	
	/**
	 * Maps the close_ arguments to the server's key names; all three keys are always present.
	 */
	public JSONObject getBizJson_close(
			String close_ehealth_card_id,
			String close_revoke_no,
			String close_revoke_time) {
		
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject();
			jsonObj.put("ehealth_card_id", close_ehealth_card_id);
			jsonObj.put("revoke_no", close_revoke_no);
			jsonObj.put("revoke_time", close_revoke_time);	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
    	return jsonObj;   	
	} 
	/**
	 * Same flow as register, using type CLOSE and replying with RESPONSE_MSG_CLOSE.
	 */
	public void close(
			String method, 
			String app_id, 
			String term_id, 
			String version, 
			String timestamp, 
			String digest_type, 
			String digest, 
			String enc_type,
			String close_ehealth_card_id, 
			String close_revoke_no, 
			String close_revoke_time) {
		
		
		JSONObject bizJson = getBizJson_close(
				close_ehealth_card_id, 
				close_revoke_no, 
				close_revoke_time);

		JSONObject data = getAllParaJson(
				method, 
				app_id, 
				term_id, 
				version, 
				timestamp, 
				digest_type, 
				enc_type,
				bizJson);
		
		
		JSONObject jsonObj = summary(data, bizJson);
			
		JSONObject wholeJson = paraChecked(jsonObj, Commons.CLOSE, digest);
    	if(null == wholeJson)
    	{
        	return;   
    	}
    	
    	Message msg = Message.obtain(mProcessorHandler, Commons.REQ_MSG_CLOSE, wholeJson);
		mProcessorHandler.sendMessage(msg);
    	
	} 
	
	
	/**
	 * ehealth_card_id, alter_no, alter_time and gender are always put. The other five are put only
	 * when non-empty, so those arguments must be non-null, and "" leaves a field out.
	 */
	public JSONObject getBizJson_alterinfor(
			String alter_ehealth_card_id,
			String alter_no,
			String alter_time,
			String alter_gender,
			String alter_birthday,
			String alter_cellphone,
			String alter_telephone,
			String alter_address,
			String alter_unit) {
		
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject();
			
			jsonObj.put("ehealth_card_id", alter_ehealth_card_id);
			jsonObj.put("alter_no", alter_no);
			jsonObj.put("alter_time", alter_time);	
			jsonObj.put("gender", alter_gender);
			
			if(alter_birthday.length() > 0)
			{
				jsonObj.put("birthday", alter_birthday);
			}
			if(alter_cellphone.length() > 0)
			{
				jsonObj.put("cellphone", alter_cellphone);
			}
			if(alter_telephone.length() > 0)
			{
				jsonObj.put("telephone", alter_telephone);
			}
			if(alter_address.length() > 0)
			{
				jsonObj.put("address", alter_address);
			}
			if(alter_unit.length() > 0)
			{
				jsonObj.put("unit", alter_unit);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
    	return jsonObj;   	
	} 

	/**
	 * Same flow as register, using type ALTERINFO and replying with RESPONSE_MSG_ALTERINFO.
	 */
	public void alterinfo(
			String method, 
			String app_id, 
			String term_id, 
			String version, 
			String timestamp, 
			String digest_type, 
			String digest, 
			String enc_type,
			String alter_ehealth_card_id, 
			String alter_no, 
			String alter_time,
			String alter_gender,
			String alter_birthday, 
			String alter_cellphone, 
			String alter_telephone, 
			String alter_address, 
			String alter_unit) {
		
		
		JSONObject bizJson = getBizJson_alterinfor(
				alter_ehealth_card_id, 
				alter_no, 
				alter_time, 
				alter_gender,
				alter_birthday,
				alter_cellphone, 
				alter_telephone, 
				alter_address, 
				alter_unit);

		JSONObject data = getAllParaJson(
				method, 
				app_id, 
				term_id, 
				version, 
				timestamp, 
				digest_type, 
				enc_type,
				bizJson);
		
		
		JSONObject jsonObj = summary(data, bizJson);
			
		JSONObject wholeJson = paraChecked(jsonObj, Commons.ALTERINFO, digest);
    	if(null == wholeJson)
    	{
        	return;   
    	}
    	
    	Message msg = Message.obtain(mProcessorHandler, Commons.REQ_MSG_ALTERINFO, wholeJson);
		mProcessorHandler.sendMessage(msg);
    	
	} 
	

	
	/**
	 * All three keys are always present; only ehealth_card_id keeps the name of its argument
	 * without the prefix.
	 */
	public JSONObject getBizJson_generate(
			String generate_ehealth_card_id,
			String generate_no,
			String generate_time) {
		
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject();
			jsonObj.put("ehealth_card_id", generate_ehealth_card_id);
			jsonObj.put("generate_no", generate_no);
			jsonObj.put("generate_time", generate_time);	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
    	return jsonObj;   	
	} 
	/**
	 * Same flow as register, using type GENERATE and replying with RESPONSE_MSG_GENERATE.
	 */
	public void generate(
			String method, 
			String app_id, 
			String term_id, 
			String version, 
			String timestamp, 
			String digest_type, 
			String digest, 
			String enc_type,
			String generate_ehealth_card_id, 
			String generate_no, 
			String generate_time) {
		
		
		JSONObject bizJson = getBizJson_generate(
				generate_ehealth_card_id, 
				generate_no, 
				generate_time);

		JSONObject data = getAllParaJson(
				method, 
				app_id, 
				term_id, 
				version, 
				timestamp, 
				digest_type, 
				enc_type,
				bizJson);
		
		
		JSONObject jsonObj = summary(data, bizJson);
			
		JSONObject wholeJson = paraChecked(jsonObj, Commons.GENERATE, digest);
    	if(null == wholeJson)
    	{
        	return;   
    	}
    	
    	Message msg = Message.obtain(mProcessorHandler, Commons.REQ_MSG_GENERATE, wholeJson);
		mProcessorHandler.sendMessage(msg);
    	
	} 
	
	
	/**
	 * All three keys are always present, even when a value is empty.
	 */
	public JSONObject getBizJson_query(
			String query_ehealth_card_id,
			String query_id_type,
			String query_id_no) {
		
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject();
			jsonObj.put("ehealth_card_id", query_ehealth_card_id);
			jsonObj.put("id_type", query_id_type);
			jsonObj.put("id_no", query_id_no);	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
    	return jsonObj;   	
	} 
	/**
	 * Same flow as register, using type QUERY and replying with RESPONSE_MSG_QUERY.
	 */
	public void query(
			String method, 
			String app_id, 
			String term_id, 
			String version, 
			String timestamp, 
			String digest_type, 
			String digest, 
			String enc_type,
			String query_ehealth_card_id, 
			String query_id_type, 
			String query_id_no) {
		
		
		JSONObject bizJson = getBizJson_query(
				query_ehealth_card_id, 
				query_id_type, 
				query_id_no);

		JSONObject data = getAllParaJson(
				method, 
				app_id, 
				term_id, 
				version, 
				timestamp, 
				digest_type, 
				enc_type,
				bizJson);
		
		
		JSONObject jsonObj = summary(data, bizJson);
			
		JSONObject wholeJson = paraChecked(jsonObj, Commons.QUERY, digest);
    	if(null == wholeJson)
    	{
        	return;   
    	}
    	
    	Message msg = Message.obtain(mProcessorHandler, Commons.REQ_MSG_QUERY, wholeJson);
		mProcessorHandler.sendMessage(msg);
    	
	} 
	
	
	/**
	 * The body has a single key, ehealth_code.
	 */
	public JSONObject getBizJson_verify(
			String verify_ehealth_code) {
		
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject();
			jsonObj.put("ehealth_code", verify_ehealth_code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
    	return jsonObj;   	
	} 
	/**
	 * Same flow as register, using the type constant VERYFY, spelled that way in Commons, and
	 * replying with RESPONSE_MSG_VERIFY.
	 */
	public void verify(
			String method, 
			String app_id, 
			String term_id, 
			String version, 
			String timestamp, 
			String digest_type, 
			String digest, 
			String enc_type,
			String verify_ehealth_code) {
		
		
		JSONObject bizJson = getBizJson_verify(
				verify_ehealth_code);

		JSONObject data = getAllParaJson(
				method, 
				app_id, 
				term_id, 
				version, 
				timestamp, 
				digest_type, 
				enc_type,
				bizJson);
		
		
		JSONObject jsonObj = summary(data, bizJson);
			
		JSONObject wholeJson = paraChecked(jsonObj, Commons.VERYFY, digest);
    	if(null == wholeJson)
    	{
        	return;   
    	}
    	
    	Message msg = Message.obtain(mProcessorHandler, Commons.REQ_MSG_VERIFY, wholeJson);
		mProcessorHandler.sendMessage(msg);
    	
	} 
	
	
	/**
	 * Runs on processor-thread, so the blocking HTTP calls here never stall the caller's looper.
	 * Messages are handled one at a time, so requests go out in the order they were queued.
	 */
	private class ProcessorHandler extends Handler {
        ProcessorHandler(Looper looper) {
            super(looper);
        }
        // 101-106：接口请求；300：通用参数错误；301：应用未授权
        @Override
        public void handleMessage(Message msg) {
        	
        	Log.i("SDKHelper", "ProcessorHandler message");
        	
        	switch(msg.what)
        	{
        	case Commons.REQ_MSG_REGISTER:
        	{
        		processRegister((JSONObject)msg.obj);
        		break;
        	}
        	case Commons.REQ_MSG_ALTERINFO:
        	{
        		processAlterinfo((JSONObject)msg.obj);
        		break;
        	}       
        	case Commons.REQ_MSG_CLOSE:
        	{
        		processClose((JSONObject)msg.obj);
        		break;
        	}    
        	case Commons.REQ_MSG_QUERY:
        	{
        		processQuery((JSONObject)msg.obj);
        		break;
        	}  
        	case Commons.REQ_MSG_GENERATE:
        	{
        		processGenerate((JSONObject)msg.obj);
        		break;
        	}  
        	case Commons.REQ_MSG_VERIFY:
        	{
        		processVerify((JSONObject)msg.obj);
        		break;
        	}       	
        	case Commons.ERROR_MSG_PARAM:
        	{
        		// msg.obj is the Integer type that paraChecked queued.
        		processErrorParam((Integer)msg.obj);
        		break;
        	}
        	case Commons.ERROR_MSG_VERIFY:
        	{
        		processErrorVerify((Integer)msg.obj);
        		break;
        	}
        	default:
        		break;
        	}
        }
        
        /**
         * The overloads differ only in which Message fields they fill; every path below uses the
         * four-argument form.
         */
        private void publishProgress(int what)
        {
            mAppHandler.sendEmptyMessage(what);
        }
        
        private void publishProgress(int what, Object obj)
        {
            Message msg = Message.obtain(mAppHandler, what, obj);
            mAppHandler.sendMessage(msg);
        }
        
        private void publishProgress(int what, int arg1, int arg2, Object obj)
        {
            Message msg = Message.obtain(mAppHandler, what, arg1, arg2, obj);
            mAppHandler.sendMessage(msg);
        }     
        
        /**
         * Flattens the signed request into string fields, with missing fields becoming empty
         * strings. TreeMap keeps keys in alphabetical order, biz_content, digest, digest_type and
         * so on, whatever the insertion order. For SM4, biz_content is taken as the ciphertext
         * string. Otherwise it must be a JSON object, and when it is absent the method returns
         * null, which callers report as empty request parameters.
         */
        private TreeMap<String, String> getRequestPara(JSONObject jsonData) {
        	TreeMap<String, String> treeMap = new  TreeMap<String, String>();
        	treeMap.put("method", jsonData.optString("method", ""));
			treeMap.put("app_id", jsonData.optString("app_id", ""));
			treeMap.put("term_id", jsonData.optString("term_id", ""));
			treeMap.put("version", jsonData.optString("version", ""));
			treeMap.put("timestamp", jsonData.optString("timestamp", ""));
			treeMap.put("digest_type", jsonData.optString("digest_type", ""));
			treeMap.put("digest", jsonData.optString("digest", ""));
			treeMap.put("enc_type", jsonData.optString("enc_type", ""));
			
			String enc_type = jsonData.optString("enc_type", "");
			String biz_contentStr = "";
			if(enc_type.equalsIgnoreCase("SM4"))
			{
				biz_contentStr = jsonData.optString("biz_content", "");
			}
			else
			{
				JSONObject biz_content = jsonData.optJSONObject("biz_content");
				if(null == biz_content)
				{
					return null;
				}
				biz_contentStr = biz_content.toString();
			}
			treeMap.put("biz_content", biz_contentStr);
			
			return treeMap;
        }
        
        /**
         * Every outcome is published with arg1 REGISTER and arg2 0, and obj holds either an error
         * text or the raw server body.
         */
        private void processRegister(JSONObject jsonData) {
        	
        	String response = null;
        	TreeMap<String, String> treeMap = getRequestPara(jsonData);
        	if(null == treeMap)
        	{
        		publishProgress(Commons.RESPONSE_MSG_REGISTER, Commons.REGISTER, 0, "接口请求参数为空！");
        		return;
        	}
        	// Blocks this thread until the POST returns; the address is built from the request
        	// type and the shared mUrl.
        	response = HttpUtils.http_post(HttpUtils.getUrl(Commons.REGISTER, mUrl), treeMap);
        	
        	// A null or whitespace-only body is reported as an empty-response error instead of
        	// being forwarded.
        	if(null == response || response.trim().isEmpty())
        	{
        		publishProgress(Commons.RESPONSE_MSG_REGISTER, Commons.REGISTER, 0, "服务器返回内容为空！");
        		return;
        	}
        	        	
        	publishProgress(Commons.RESPONSE_MSG_REGISTER, Commons.REGISTER, 0, response);
        	return;
        }
        
        /**
         * Same steps as processRegister, using ALTERINFO and RESPONSE_MSG_ALTERINFO.
         */
        private void processAlterinfo(JSONObject jsonData) {
        	
        	String response = null;
        	TreeMap<String, String> treeMap = getRequestPara(jsonData);
        	if(null == treeMap)
        	{
        		publishProgress(Commons.RESPONSE_MSG_ALTERINFO, Commons.ALTERINFO, 0, "接口请求参数为空！");
        		return;
        	}
        	response = HttpUtils.http_post(HttpUtils.getUrl(Commons.ALTERINFO, mUrl), treeMap);
        	
        	if(null == response || response.trim().isEmpty())
        	{
        		publishProgress(Commons.RESPONSE_MSG_ALTERINFO, Commons.ALTERINFO, 0, "服务器返回内容为空！");
        		return;
        	}

        	
        	publishProgress(Commons.RESPONSE_MSG_ALTERINFO, Commons.ALTERINFO, 0, response);
        	return;
        }
        
        /**
         * Same steps as processRegister, using CLOSE and RESPONSE_MSG_CLOSE.
         */
        private void processClose(JSONObject jsonData) {
        	
        	String response = null;
        	TreeMap<String, String> treeMap = getRequestPara(jsonData);
        	if(null == treeMap)
        	{
        		publishProgress(Commons.RESPONSE_MSG_CLOSE, Commons.CLOSE, 0, "接口请求参数为空！");
        		return;
        	}
        	response = HttpUtils.http_post(HttpUtils.getUrl(Commons.CLOSE, mUrl), treeMap);
        	
        	if(null == response || response.trim().isEmpty())
        	{
        		publishProgress(Commons.RESPONSE_MSG_CLOSE, Commons.CLOSE, 0, "服务器返回内容为空！");
        		return;
        	}

        	
        	publishProgress(Commons.RESPONSE_MSG_CLOSE, Commons.CLOSE, 0, response);
        	return;
        }
        
        /**
         * Same steps as processRegister, using QUERY and RESPONSE_MSG_QUERY.
         */
        private void processQuery(JSONObject jsonData) {
        	
        	String response = null;
        	TreeMap<String, String> treeMap = getRequestPara(jsonData);
        	if(null == treeMap)
        	{
        		publishProgress(Commons.RESPONSE_MSG_QUERY, Commons.QUERY, 0, "接口请求参数为空！");
        		return;
        	}
        	response = HttpUtils.http_post(HttpUtils.getUrl(Commons.QUERY, mUrl), treeMap);
        	
        	if(null == response || response.trim().isEmpty())
        	{
        		publishProgress(Commons.RESPONSE_MSG_QUERY, Commons.QUERY, 0, "服务器返回内容为空！");
        		return;
        	}

        	
        	publishProgress(Commons.RESPONSE_MSG_QUERY, Commons.QUERY, 0, response);
        	return;
        }
        
        /**
         * Same steps as processRegister, using GENERATE and RESPONSE_MSG_GENERATE.
         */
        private void processGenerate(JSONObject jsonData) {
        	
        	String response = null;
        	TreeMap<String, String> treeMap = getRequestPara(jsonData);
        	if(null == treeMap)
        	{
        		publishProgress(Commons.RESPONSE_MSG_GENERATE, Commons.GENERATE, 0, "接口请求参数为空！");
        		return;
        	}
        	response = HttpUtils.http_post(HttpUtils.getUrl(Commons.GENERATE, mUrl), treeMap);
        	
        	if(null == response || response.trim().isEmpty())
        	{
        		publishProgress(Commons.RESPONSE_MSG_GENERATE, Commons.GENERATE, 0, "服务器返回内容为空！");
        		return;
        	}

        	
        	publishProgress(Commons.RESPONSE_MSG_GENERATE, Commons.GENERATE, 0, response);
        	return;
        }
        
        /**
         * Same steps as processRegister, using VERYFY and RESPONSE_MSG_VERIFY.
         */
        private void processVerify(JSONObject jsonData) {
        	
        	String response = null;
        	TreeMap<String, String> treeMap = getRequestPara(jsonData);
        	if(null == treeMap)
        	{
        		publishProgress(Commons.RESPONSE_MSG_VERIFY, Commons.VERYFY, 0, "接口请求参数为空！");
        		return;
        	}
        	response = HttpUtils.http_post(HttpUtils.getUrl(Commons.VERYFY, mUrl), treeMap);
        	
        	if(null == response || response.trim().isEmpty())
        	{
        		publishProgress(Commons.RESPONSE_MSG_VERIFY, Commons.VERYFY, 0, "服务器返回内容为空！");
        		return;
        	}

        	
        	publishProgress(Commons.RESPONSE_MSG_VERIFY, Commons.VERYFY, 0, response);
        	return;
        }
        
        /**
         * Maps a request type to its RESPONSE_MSG_* code, so an error reaches the app under the
         * same code as a server reply would. For example, type CLOSE is published as
         * RESPONSE_MSG_CLOSE with arg1 CLOSE, and an unknown type is published with what 0.
         */
        private void processErrorParam(int type) {
        	
        	int what = 0;
        	switch(type)
        	{
        	case Commons.REGISTER:
        		what = Commons.RESPONSE_MSG_REGISTER;
        		break;
        	case Commons.ALTERINFO:
        		what = Commons.RESPONSE_MSG_ALTERINFO;
        		break;
        	case Commons.CLOSE:
        		what = Commons.RESPONSE_MSG_CLOSE;
        		break;
        	case Commons.QUERY:
        		what = Commons.RESPONSE_MSG_QUERY;
        		break;
        	case Commons.GENERATE:
        		what = Commons.RESPONSE_MSG_GENERATE;
        		break;
        	case Commons.VERYFY:
        		what = Commons.RESPONSE_MSG_VERIFY;
        		break;
        	default:
        		what = 0;
        		break;
        	}
        	
        	publishProgress(what, type, 0, "通用参数错误！");
        	return;
        }
        
        /**
         * Uses the same type-to-code mapping as processErrorParam; only the text differs,
         * reporting that the application is not authorized.
         */
        private void processErrorVerify(int type) {
        	
        	int what = 0;
        	switch(type)
        	{
        	case Commons.REGISTER:
        		what = Commons.RESPONSE_MSG_REGISTER;
        		break;
        	case Commons.ALTERINFO:
        		what = Commons.RESPONSE_MSG_ALTERINFO;
        		break;
        	case Commons.CLOSE:
        		what = Commons.RESPONSE_MSG_CLOSE;
        		break;
        	case Commons.QUERY:
        		what = Commons.RESPONSE_MSG_QUERY;
        		break;
        	case Commons.GENERATE:
        		what = Commons.RESPONSE_MSG_GENERATE;
        		break;
        	case Commons.VERYFY:
        		what = Commons.RESPONSE_MSG_VERIFY;
        		break;
        	default:
        		what = 0;
        		break;
        	}
        	
        	publishProgress(what, type, 0, "应用未授权！");
        	return;
        }
        
	}
	

}
