package org.norvalio.pushbox.util;

/**
 * 
 * @说明 资源获取文件
 *
 */
public abstract class Resource
{
    /**
     * 
     * @简要说明 通过反射获取第 mission 关的地图资源id
     * @param mission
     * @return 资源id，不存在时返回0
     */
    public static int getMapResourceByMission(int mission)
    {
        int i=0;
        try {
            Class<?> clazz = Class.forName("org.norvalio.pushbox.R$raw");
            // Looks up a static field named "mission" plus the number, e.g. mission3; any failure
            // leaves 0.
            Integer val = (Integer) clazz.getField("mission"+mission).get(null);
            i =  val.intValue();
        } catch (Exception e) {
            // ignore
        }
        return i;
    }
}
