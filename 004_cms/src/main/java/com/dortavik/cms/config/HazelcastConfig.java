/*
 * Builds the configuration for an embedded Hazelcast cluster member from Spring properties and
 * starts that member as the hazelcastInstance bean. getConfig assembles group credentials,
 * networking and data-structure settings by calling the private builders. Each builder reads the
 * injected fields, so those fields must be populated before the bean method runs. Members find
 * each other over TCP/IP through one configured address. One list and four maps each get their own
 * size limit and no eviction.
 */
package com.dortavik.cms.config;

import com.hazelcast.config.Config;
import com.hazelcast.config.EvictionPolicy;
import com.hazelcast.config.GroupConfig;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.ListConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MaxSizeConfig;
import com.hazelcast.config.MulticastConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HazelcastConfig {

  /**
   * Names under which the list and maps are registered. Code that fetches these structures from
   * the instance must use the same strings, or Hazelcast creates them with default settings
   * instead.
   */
  public static final String INDUSTRY_TYPES_LIST = "industryTypes";
  public static final String IMPORT_TEMPLATE_MAP = "importTemplate";
  public static final String STATE_MAP = "state";
  public static final String VEHICLETYPE_NAME_MAP = "vehicleTypeNameMap";
  public static final String VEHICLETYPE_CODE_MAP = "vehicleTypeCodeMap";

  /**
   * Fixed cap for the industry types list, unlike the map sizes, which come from properties.
   */
  private static final int industryMaxListSize = 20;

  @Value("${hazelcast.group.name}")
  private String groupName;

  @Value("${hazelcast.group.password}")
  private String groupPassword;

  @Value("${hazelcast.network.port}")
  private Integer networkPort;

  /**
   * When true, Hazelcast tries the following ports if networkPort is already taken, so several
   * members can run on one host.
   */
  @Value("${hazelcast.network.port.autoincrement}")
  private boolean networkPortAutoIncrement;

  @Value("${hazelcast.member.connection.timeout}")
  private Integer connectionTimeout;

  @Value("${hazelcast.ttl}")
  private Integer timeToLive;

  @Value("${hazelcast.backup.count}")
  private Integer backupCount;

  @Value("${hazelcast.import-template.map.size}")
  private Integer importTemplateMapSize;

  @Value("${hazelcast.vehicleTypeName.map.size}")
  private Integer vehicleTypeNamesMapSize;

  @Value("${hazelcast.vehicleTypeCode.map.size}")
  private Integer vehicleTypeCodesMapSize;
  
  @Value("${hazelcast.state.map.size}")
  private Integer stateMapSize;

  /**
   * The only address listed for TCP/IP member discovery in getJoinConfig.
   */
  @Value("${hazelcast.cms.instance1.url}")
  private String cmsInstance1;

  @Bean(name = "hazelcastInstance")
  public HazelcastInstance getHazelcastInstance() {
    // Starts a new cluster member from a freshly built Config; Spring calls this once for the
    // singleton bean, so one member starts per context.
    return Hazelcast.newHazelcastInstance(getConfig());
  }

  public Config getConfig() {
    Config config = new Config();
    config.setGroupConfig(getGroupConfig());
    config.setNetworkConfig(getNetworkConfig());
    // Turns off Hazelcast's own logging output.
    config.setProperty("hazelcast.logging.type", "none");
    // Each structure gets its own config object registered by name, so these settings apply only
    // to structures with exactly these names.
    config.addListConfig(getListConfig());
    config.addMapConfig(getImportTemplateMapConfig());
    config.addMapConfig(getStateMapConfig());
    config.addMapConfig(getVehicleTypeNameConfig());
    config.addMapConfig(getVehicleTypeValueConfig());
    return config;
  }

  private GroupConfig getGroupConfig() {
    // A member joins only a cluster whose group name and password match these values.
    return new GroupConfig(groupName, groupPassword);
  }

  private NetworkConfig getNetworkConfig() {
    NetworkConfig networkConfig = new NetworkConfig();
    networkConfig.setPort(networkPort);
    networkConfig.setPortAutoIncrement(networkPortAutoIncrement);
    networkConfig.setJoin(getJoinConfig());
    return networkConfig;
  }

  private JoinConfig getJoinConfig() {
    // disable multicasting
    MulticastConfig multicastConfig = new MulticastConfig();
    // Multicast is switched off so that only the TCP/IP member list below is used for discovery.
    multicastConfig.setEnabled(false);

    // registering servers for member discovery in tcp/ip join mode
    List<String> members = new ArrayList<>();
    members.add(cmsInstance1);

    TcpIpConfig tcpIpConfig = new TcpIpConfig();
    tcpIpConfig.setEnabled(true);
    tcpIpConfig.setMembers(members);
    // The value is taken as seconds, as the setter name states.
    tcpIpConfig.setConnectionTimeoutSeconds(connectionTimeout);

    // enabling tcp/ip join
    JoinConfig joinConfig = new JoinConfig();
    joinConfig.setMulticastConfig(multicastConfig);
    joinConfig.setTcpIpConfig(tcpIpConfig);
    return joinConfig;
  }

  private ListConfig getListConfig(){
    ListConfig listConfig = new ListConfig();
    listConfig.setBackupCount(backupCount);
    listConfig.setName(INDUSTRY_TYPES_LIST);
    // Limits the industry types list to 20 items.
    listConfig.setMaxSize(industryMaxListSize);
    return listConfig;
  }

  private MapConfig getImportTemplateMapConfig(){
    MapConfig mapConfig = new MapConfig();
    mapConfig.setBackupCount(backupCount);
    mapConfig.setName(IMPORT_TEMPLATE_MAP);
    // No eviction policy is applied and no time-to-live is set here, so entries are not dropped by
    // size-based eviction.
    mapConfig.setEvictionPolicy(EvictionPolicy.NONE);
    mapConfig.setMaxSizeConfig(getImportTemplateMaxSizeConfig());
    return mapConfig;
  }
  
  
  private MapConfig getStateMapConfig(){
    MapConfig mapConfig = new MapConfig();
    mapConfig.setBackupCount(backupCount);
    mapConfig.setName(STATE_MAP);
    mapConfig.setEvictionPolicy(EvictionPolicy.NONE);
    mapConfig.setMaxSizeConfig(getStateMaxSizeConfig());
    return mapConfig;
  }

  private MapConfig getVehicleTypeNameConfig(){
    MapConfig mapConfig = new MapConfig();
    mapConfig.setBackupCount(backupCount);
    mapConfig.setName(VEHICLETYPE_NAME_MAP);
    mapConfig.setEvictionPolicy(EvictionPolicy.NONE);
    mapConfig.setMaxSizeConfig(getVehicleTypeNamesMaxSizeConfig());
    return mapConfig;
  }

  /**
   * Configures the vehicle type code map, despite the method name.
   */
  private MapConfig getVehicleTypeValueConfig(){
    MapConfig mapConfig = new MapConfig();
    mapConfig.setBackupCount(backupCount);
    mapConfig.setName(VEHICLETYPE_CODE_MAP);
    mapConfig.setEvictionPolicy(EvictionPolicy.NONE);
    mapConfig.setMaxSizeConfig(getVehicleTypeCodesMaxSizeConfig());
    return mapConfig;
  }

  private MaxSizeConfig getImportTemplateMaxSizeConfig(){
    MaxSizeConfig maxSizeConfig = new MaxSizeConfig();
    maxSizeConfig.setSize(importTemplateMapSize);
    // PER_NODE counts entries on each member separately, so the limit applies per member rather
    // than across the cluster.
    maxSizeConfig.setMaxSizePolicy(MaxSizeConfig.MaxSizePolicy.PER_NODE);
    return maxSizeConfig;
  }
  
  private MaxSizeConfig getStateMaxSizeConfig(){
    MaxSizeConfig maxSizeConfig = new MaxSizeConfig();
    maxSizeConfig.setSize(stateMapSize);
    maxSizeConfig.setMaxSizePolicy(MaxSizeConfig.MaxSizePolicy.PER_NODE);
    return maxSizeConfig;
  }

  private MaxSizeConfig getVehicleTypeNamesMaxSizeConfig(){
    MaxSizeConfig maxSizeConfig = new MaxSizeConfig();
    maxSizeConfig.setSize(vehicleTypeNamesMapSize);
    maxSizeConfig.setMaxSizePolicy(MaxSizeConfig.MaxSizePolicy.PER_NODE);
    return maxSizeConfig;
  }

  private MaxSizeConfig getVehicleTypeCodesMaxSizeConfig(){
    MaxSizeConfig maxSizeConfig = new MaxSizeConfig();
    maxSizeConfig.setSize(vehicleTypeCodesMapSize);
    maxSizeConfig.setMaxSizePolicy(MaxSizeConfig.MaxSizePolicy.PER_NODE);
    return maxSizeConfig;
  }
}
