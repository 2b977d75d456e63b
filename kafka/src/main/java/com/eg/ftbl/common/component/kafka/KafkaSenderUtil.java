/*
 * Sends messages through the default Kafka beans after serializing each payload to JSON with
 * fastjson.
 */
package com.eg.ftbl.common.component.kafka;

import com.alibaba.fastjson.JSONObject;

/**
 * Description:默认kafka发送工具类
 */
public class KafkaSenderUtil extends DefaultKafkaSender{

    /**
     * A String payload is serialized too, so "abc" goes to BaseSender as "\"abc\"", not as abc.
     */
    public void sendMessage(String topicName,Object msg){
        super.convertAndSend(topicName, JSONObject.toJSONString(msg));
    }

    public void sendTopic(String topicName,String partitionKey,Object msg){
        super.convertAndSend(topicName,partitionKey, JSONObject.toJSONString(msg));
    }

    @Override
    public void convertAndSendTopic(String routingKey,Object msg){
        super.convertAndSendTopic(routingKey, JSONObject.toJSONString(msg));
    }

}
