/*
 * Handles calls from Dart on the com.rd.ali.rpverify method channel: it starts the
 * face-verification SDK and uploads local files to OSS object storage with temporary STS
 * credentials. onAttachedToEngine must run before any call, because it saves the binding whose
 * application context install, getMetaInfos and both uploads need. onAttachedToActivity supplies
 * the activity that opens the verification screen and posts replies back to the UI thread. Uploads
 * run in coroutines and answer through the call's Result. uploadFile also streams progress and
 * final-status maps through the shared RDStreamHandle, which Dart receives as events.
 */
package com.lorvavan.randian.plugin

import android.app.Activity
import android.util.Log
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.aliyun.aliyunface.api.ZIMFacade
import com.aliyun.aliyunface.api.ZIMFacadeBuilder
import com.lorvavan.randian.RDStreamHandle
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.IOException

class ZIMFacadePlugin(streamHandle:RDStreamHandle) : MethodCallHandler,ActivityAware,FlutterPlugin{
    private var rdStreamHandle:RDStreamHandle = streamHandle
    /**
     * Set only in onAttachedToActivity and never reset; the start call and every upload reply
     * depend on it.
     */
    private var activity: Activity? = null
    /**
     * Provides the application context; it is set in onAttachedToEngine and left in place after
     * detach.
     */
    private var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null
    private var methodChannel: MethodChannel? = null

    override fun onMethodCall(
        call: MethodCall,
        result: Result
    ) {
        // Method names are checked in order, and any unknown name still answers 1 instead of
        // reporting notImplemented.
        if (call.method == "install") {
            //SDK进程初始化
            ZIMFacade.install(flutterPluginBinding!!.applicationContext)
            result.success(1)
        } else if (call.method == "getMetaInfos") {
            //获取初始化信息
            result.success(ZIMFacade.getMetaInfos(flutterPluginBinding!!.applicationContext))
        } else if (call.method == "start") {
            //拉起FacadeSDK刷脸页面，通过透传 C 端 verifyToken。
            val config = call.arguments.toString()
            // verify opens the SDK screen from the current activity, using the raw argument string
            // as its config. The callback answers with response.code, or -1 when no response
            // arrives, and returns true.
            ZIMFacadeBuilder.create(activity).verify(
                config,
                true
            ) { response ->
                if (response != null) {
                    result.success(response.code)
                } else {
                    result.success(-1)
                }
                true
            }
        } else if(call.method == "uploadImage") {
            // All six arguments are required: the !! casts below throw NullPointerException on any
            // missing key, before any upload starts.
            val accessKeyId = call.argument<String>("accessKeyId")
            val accessKeySecret = call.argument<String>("accessKeySecret")
            val stsToken = call.argument<String>("stsToken")
            val bucket = call.argument<String>("bucket")
            val uploadFilePath = call.argument<String>("uploadFilePath")
            val serverPath = call.argument<String>("serverPath")
            uploadImage(accessKeyId!!, accessKeySecret!!,stsToken!!,
                bucket!!, uploadFilePath!!, serverPath!!, result)
        } else if (call.method == "uploadFile") {
            val accessKeyId = call.argument<String>("accessKeyId")
            val accessKeySecret = call.argument<String>("accessKeySecret")
            val stsToken = call.argument<String>("stsToken")
            val bucket = call.argument<String>("bucket")
            val uploadFilePath = call.argument<String>("uploadFilePath")
            val serverPath = call.argument<String>("serverPath")
            val endpoint = call.argument<String>("endpoint")
            // uploadFile blocks on the network, so it runs here in a coroutine and answers result
            // itself.
            GlobalScope.launch { //启动新的协程
                uploadFile(accessKeyId!!, accessKeySecret!!,stsToken!!,bucket!!,endpoint!!,
                    uploadFilePath!!, serverPath!!, result)
            }
        } else {
            result.success(1)
        }
    }

    /**
     * Uploads a JPEG to serverPath plus a name built by BinaryUtil.calculateMd5Str from
     * uploadFilePath. It answers the stored name on HTTP 200 and 0 otherwise, and it sends no
     * stream events.
     */
    private fun uploadImage(accessKeyId: String, accessKeySecret:String, stsToken:String,
                            bucket:String, uploadFilePath:String, serverPath:String, result:Result) {
        val credentialProvider = OSSStsTokenCredentialProvider(accessKeyId,
            accessKeySecret, stsToken)
        //移动端是不安全环境，不建议直接使用阿里云主账号ak，sk的方式。建议使用STS方式。
        val conf = ClientConfiguration()
        // Each call builds its own client, so the one-request limit applies within that client
        // only, not across concurrent uploads.
        conf.connectionTimeout = 15 * 1000 // 连接超时15秒
        conf.socketTimeout = 15 * 1000 // socket超时15秒
        conf.maxConcurrentRequest = 1 // 最大并发请求数
        conf.maxErrorRetry = 2 // 失败后最大重试次数

        val fileName = BinaryUtil.calculateMd5Str(uploadFilePath) + ".jpg"

        // The endpoint comes from the oss.endpoint system property when that is set, and from a
        // fixed default otherwise; unlike uploadFile, this path takes no endpoint argument.
        val oss = OSSClient(flutterPluginBinding!!.applicationContext,
            System.getProperty("oss.endpoint", "https://"+"oss.uploads.example"), credentialProvider, conf)
        // 构造上传请求
        val put = PutObjectRequest(bucket,
            serverPath + fileName, uploadFilePath)
        // The metadata is empty, so no content type or custom headers are set on the object.
        val meta = ObjectMetadata()
        put.metadata = meta
        // putObject blocks until the upload finishes, so it runs in a coroutine off the main thread.
        GlobalScope.launch {
            try {
                // 最终上传成功是根据返回的statusCode为200，进行判断
                val putResult = oss.putObject(put)
                if (putResult.statusCode == 200) {
                    // Result must be answered on the UI thread, so every outcome is posted through
                    // the activity; a non-200 status or an OSS exception answers 0.
                    activity!!.runOnUiThread { result.success(fileName) }
                } else {
                    activity!!.runOnUiThread { result.success(0) }
                }
            } catch (e: ClientException) {
                // 本地异常，如网络异常等
                e.printStackTrace()
                activity!!.runOnUiThread { result.success(0) }
            } catch (e: ServiceException) {
                e.printStackTrace()
                activity!!.runOnUiThread { result.success(0) }
            }
        }
    }

    /**
     * Runs on the caller's coroutine and uploads an MP4 to the given endpoint. It answers the call
     * with the stored name or 0, and mirrors the outcome on the event stream as status 1 for
     * success or 3 for failure.
     */
    private fun uploadFile(accessKeyId:String, accessKeySecret:String, stsToken:String,
                           bucket:String, endpoint:String, uploadFilePath:String,
                           serverPath:String, result:Result) {
        val credentialProvider = OSSStsTokenCredentialProvider(accessKeyId,
            accessKeySecret, stsToken)
        //移动端是不安全环境，不建议直接使用阿里云主账号ak，sk的方式。建议使用STS方式。
        val conf = ClientConfiguration()
        conf.connectionTimeout = 15 * 1000 // 连接超时15秒
        conf.socketTimeout = 15 * 1000 // socket超时15秒
        conf.maxConcurrentRequest = 1 // 最大并发请求数
        conf.maxErrorRetry = 2 // 失败后最大重试次数

        try {
            val fileName = BinaryUtil.calculateMd5Str(uploadFilePath) + ".mp4"

            val oss = OSSClient(flutterPluginBinding!!.applicationContext,
                endpoint, credentialProvider, conf)
            // 构造上传请求
            val put = PutObjectRequest(bucket,
                serverPath + fileName, uploadFilePath)
            val meta = ObjectMetadata()
            // Holds the last percentage sent. The callback emits only when a new value is more
            // than 1 point above it or reaches 99.9: with progress 0, 0.5 is dropped, 1.5 is sent,
            // and 2.2 is then dropped.
            var progress = 0.0;
            if (true) { // 设置了listener，进度回调就会每隔一段时间返回上传的进度。
                put.progressCallback = OSSProgressCallback<PutObjectRequest?> { request, currentSize:Long, totalSize:Long ->
                    Log.d("PutObject", "currentSize: $currentSize totalSize: $totalSize")
                    // 上传进度百分比
                    val i = currentSize * 100.0 / totalSize
                    if (i - progress > 1 || i >= 99.9) {
                        progress = i
                        val data = mapOf(
                            "status" to 2,
                            "progress" to progress
                        )
                        // Status 2 marks a progress event carrying the percentage as a Double.
                        sendToFlutter(data)
                    }
                }
            }
            put.metadata = meta
            // 最终上传成功是根据返回的statusCode为200，进行判断
            val putResult = oss.putObject(put)
            if (putResult.statusCode == 200) {
                activity!!.runOnUiThread { result.success(fileName) }
                // The reply and the status 1 event both carry the same stored object name.
                val data = mapOf(
                    "status" to 1,
                    "result" to fileName
                )
                sendToFlutter(data)
            } else {
                activity!!.runOnUiThread { result.success(0) }
                // A non-200 response emits status 3 with a fixed message instead of exception
                // text.
                val data = mapOf(
                    "status" to 3,
                    "result" to "认证失败"
                )
                sendToFlutter(data)
            }
        } catch (e: ClientException) {
            // 本地异常，如网络异常等
            e.printStackTrace()
            // Failures from client creation or putObject answer 0 and emit status 3 with the
            // exception's string form.
            activity!!.runOnUiThread { result.success(0) }
            val data = mapOf(
                "status" to 3,
                "result" to e.toString()
            )
            sendToFlutter(data)
        } catch (e: ServiceException) {
            e.printStackTrace()
            activity!!.runOnUiThread { result.success(0) }
            val data = mapOf(
                "status" to 3,
                "result" to e.toString()
            )
            sendToFlutter(data)
        } catch (e: IOException) {
            // The local file could not be read, so nothing was sent.
            e.printStackTrace()
            activity!!.runOnUiThread { result.success(0) }
            sendToFlutter(mapOf("status" to 3, "result" to e.toString()))
        }
    }

    /**
     * Hops to the UI thread and emits data on the handler's event sink; when events is null, the
     * safe call sends nothing and the event is dropped.
     */
    fun sendToFlutter(data:Any) {
        activity!!.runOnUiThread { ->
            rdStreamHandle.events?.success(data)
        }
    }


    /**
     * The stored activity is the one used later for the verify screen and for every UI-thread
     * reply.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * These callbacks leave the stored activity unchanged across configuration changes and
     * detachment.
     */
    override fun onDetachedFromActivityForConfigChanges() {}
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}
    override fun onDetachedFromActivity() {}
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        this.flutterPluginBinding = flutterPluginBinding
        // The channel name must match the one the Dart side invokes, or calls never reach
        // onMethodCall.
        this.methodChannel =  MethodChannel(flutterPluginBinding.binaryMessenger, "com.rd.ali.rpverify")
        methodChannel!!.setMethodCallHandler(this)
    }
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // Clearing the handler stops further calls, while the stored binding and activity stay
        // set.
        methodChannel?.setMethodCallHandler(null)
        this.methodChannel = null
    }

    /**
     * Has an empty body; registration happens when MainActivity adds the plugin to the engine,
     * which triggers onAttachedToEngine.
     */
    fun registerWith(registrar: PluginRegistry.Registrar) {
    }
}
