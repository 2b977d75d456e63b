/*
 * At startup, creates the Kafka topics listed in two comma-separated properties, one list through
 * the application's AdminClient and one through the IoT bus AdminClient, with initDefaultTopics
 * running before initIotBusTopics. Each entry has the form name:partitions:replicationFactor, and
 * missing parts fall back to kafka.default.partitions and kafka.default.replicationFactor (10 and
 * 2 unless set). A topic is created only when the broker does not already list it. A failure on
 * one entry is logged and the loop moves on, so startup is not interrupted.
 */
package com.eg.ftbl.common.component.kafka;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.clients.admin.ListTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/************************
 * @说明 创建主题的类
 ************************/
@Component
public class TopicsBuilder {
    //默认的分区：10
    @Value("${kafka.default.partitions:10}")
    private int defaultPartitions;
    //默认的备份数量：2
    @Value("${kafka.default.replicationFactor:2}")
    private short defaultReplicationFactor;
    //定义日志
    private static final Logger logger = LoggerFactory.getLogger(TopicsBuilder.class);
    //环境变量获取类
    @Autowired
    private Environment env;
    //获取当前工程AdminClient Bean
    @Autowired(required = false)
    @Qualifier("defaultAdminClient")
    private AdminClient defaultAdminClient;
    //获取物联网总线AdminClient Bean
    @Autowired(required = false)
    @Qualifier("iotBusAdminClient")
    private AdminClient iotBusAdminClient;

    /**
     * 项目部署时，自动创建主题
     */
    @PostConstruct
    public void initTopics(){
        //1.初始化应用主题
        this.initDefaultTopics();
        //2.初始化总线主题
        this.initIotBusTopics();
    }

    /**
     * 初始化应用主题
     */
    public void initDefaultTopics(){
        // When spring.kafka.create.topics is unset, the topic list is an empty string and
        // createTopics does nothing.
        logger.info("初始化应用主题开始");
        //1.获取应用部署应该自动创建的topics
        String topics = env.getProperty("spring.kafka.create.topics", "");
        //2.创建主题
        this.createTopics(topics,defaultAdminClient);
        logger.info("初始化应用主题结束");
    }

    /**
     * 初始化物联网主题
     */
    public void initIotBusTopics(){
        // iotBusAdminClient is optional and stays null when no bean of that name exists;
        // createTopics then skips the whole list.
        logger.info("初始化总线主题开始");
        //1.如果定义iotbus.kafka.create.topics总线主题时
        String topics = env.getProperty("iotbus.kafka.create.topics", "");
        //2.创建主题
        this.createTopics(topics,iotBusAdminClient);
        logger.info("初始化总线主题结束");
    }


    /**
     * 创建主题
     * @param topics 主题参数
     * @param adminClient 连接客户端（当前工程连接客户端、物联网连接客户端）
     */
    public void createTopics(String topics,AdminClient adminClient){
        //1.如果主题为空，或者连接客户端为空时，返回
        if(StringUtils.isNotBlank(topics) && null != adminClient ){
            //2.批量处理主题
            String[] topicsArr = topics.trim().split("\\s*,\\s*");
            // Trimming and then splitting on commas with surrounding whitespace turns " a , b:3 "
            // into the entries "a" and "b:3".
            if (null != topicsArr && topicsArr.length > 0) {
                //3.循环处理
                for (String topicAtt : topicsArr) {
                    //4.获得属性
                    Map<String, String> topicMap = this.getTopicAtts(topicAtt);
                    // A blank entry, such as the middle one in "a,,b", yields an empty map and is
                    // skipped.
                    if (null != topicMap && !topicMap.isEmpty()) {
                        //4.1获得主题名称
                        String topicName = null != topicMap.get("0") ? String.valueOf(topicMap.get("0")) : "";
                        // Parsing sits inside the try, so a bad number such as "orders:x" throws
                        // NumberFormatException, is logged at the catch, and only that entry is
                        // lost. With "orders" alone, the topic gets 10 partitions and replication
                        // 2; with "orders::3", the empty partition part falls back to 10 while
                        // replication becomes 3.
                        try {
                            //4.2获取分区数量
                            int numPartitions = StringUtils.isNotBlank(topicMap.get("1")) ?  Integer.valueOf(topicMap.get("1")) : defaultPartitions;
                            //4.3获得备份数量
                            Short replicationFactor = null != topicMap.get("2")  ? Short.valueOf(topicMap.get("2")) : defaultReplicationFactor;
                            //5.如果当前主题不为空且不存在时
                            if (StringUtils.isNotBlank(topicName) && !this.isExistTopic(topicName, adminClient)) {
                                //5.1设置主题对象的参数
                                NewTopic newTopic = new NewTopic(topicName,numPartitions, replicationFactor);
                                //5.2创建主题
                                CreateTopicsResult createTopicsResult = adminClient.createTopics(Arrays.asList(newTopic));
                                //5.3获得主题创建结果
                                createTopicsResult.all().get();
                            }
                            // Creation is awaited above, so reaching this line after a creation
                            // means the broker accepted it. The line also runs when the topic
                            // already existed or the name was blank, since both cases skip
                            // creation.
                            logger.info("【{}】主题创建成功",topicName);
                        } catch (Exception e) {
                            // This catch handles both number-parsing errors and the
                            // ExecutionException thrown while waiting on creation, so the
                            // remaining entries are still processed.
                            logger.error("【"+topicName+"】主题创建失败：", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断主题是否存在
     * @param topicName 主题名称
     * @param adminClient 连接客户端（当前工程连接客户端、物联网连接客户端）
     * @return 主题是否存在（true：存在、false：不存在）
     */
    public Boolean isExistTopic(String topicName,AdminClient adminClient){
        //1.定义返回结果
        Boolean result = false;
        //2.如果主题名称不为空时
        if(StringUtils.isNotBlank(topicName)){
            //2.1 初始化ListTopicsOptions
            ListTopicsOptions listTopicsOptions = new ListTopicsOptions();
            //2.2 设置包含内部主题
            listTopicsOptions.listInternal(true);
            //3.获取主题查询结果
            ListTopicsResult listTopicsResult = adminClient.listTopics(listTopicsOptions);
            //4.如果主题查询对象不为空时
            if(null != listTopicsResult){
                // names().get() blocks until the broker replies; a failure leaves the result
                // false, so the caller goes on to attempt creation.
                try {
                    //4.1 获取所有主题
                    result = listTopicsResult.names().get().contains(topicName.trim());
                } catch (Exception e) {
                    logger.error("TopicsBuilder get all topics error：",e);
                }
            }
        }
        // Returns false for a blank name, a null listing result or a failed listing, and true only
        // when the trimmed name is among the listed topics, internal ones included.
        return result;
    }

    /**私有方法
     *@说明 生成主题Map
     *@参数 [topicAttrs] 主题参数
     *@返回值 java.util.Map<java.lang.String,java.lang.String> 主题Map
     */
    private Map<String,String> getTopicAtts(String topicAttrs){
        Map<String, String> topicMap = new HashMap<>();
        if (StringUtils.isNotBlank(topicAttrs)) {
            // Splitting "orders:4:2" gives the map {"0":"orders","1":"4","2":"2"}; String.split
            // drops trailing empty parts, so "orders:4:" has no key "2" and replication falls back
            // to the default.
            String[] topicArrs = topicAttrs.split(":");
            for (int i = 0; i < topicArrs.length; i++) {
                topicMap.put(String.valueOf(i), topicArrs[i]);
            }
        }
        // The keys are the string positions "0", "1" and "2", which createTopics reads as name,
        // partitions and replication; any parts beyond the third are stored but never read.
        return topicMap;
    }
}
