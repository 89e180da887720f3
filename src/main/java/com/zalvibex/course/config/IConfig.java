package com.zalvibex.course.config;

/**
 * 
 * 配置<br/>
 * <p>
 * 应用配置接口，提供按名字读写各类型配置项，以及打开、关闭、加载、移除和清除配置的方法
 * </p>
 */
public interface IConfig {

	/**
	 * 向配置项中保存一个String型属性值
	 * 
	 * @param key
	 *            : 名称
	 * @param value
	 *            : 值
	 */
	public void setString(int key, String value);

	/**
	 * Every setter and getter comes in an int-key form and a String-key form. This is the
	 * String-key twin of the one above.
	 */
	public void setString(String key, String value);

	/**
	 * *Description : 根据名字对应获取一个String型属性值
	 * 
	 * @param key
	 *            名字
	 * @param value
	 *            缺省值
	 * @return value
	 */
	public String getString(int key, String value);

	/**
	 * The second argument is the default, returned when the key has no stored value.
	 */
	public String getString(String key, String value);

	/**
	 * *Description : 获得一个 byte[]类型属性值
	 * 
	 * @param key
	 *            名字
	 * @param value
	 *            缺省值
	 * @return
	 */
	public byte[] getByte(int key, byte[] value);

	/**
	 * Like getString, it returns an object, so it can return null or the given default array.
	 */
	public byte[] getByte(String key, byte[] value);

	/**
	 * *Description : 保存一个 byte[]进入配置项
	 * 
	 * @param key
	 *            名字
	 * @param value
	 *            值
	 */
	public void setByte(int key, byte[] value);

	/**
	 * String-key twin of the int-key setter above.
	 */
	public void setByte(String key, byte[] value);

	/**
	 * *Description : 保存一个Boolean型属性值
	 * 
	 * @param key
	 *            名字
	 * @param value
	 *            值
	 */
	public void setBoolean(int key, Boolean value);

	public void setBoolean(String key, Boolean value);

	/**
	 * *Description : 根据名字从配置项中获取一个Boolean型属性值
	 * 
	 * @param key
	 *            名字
	 * @param value
	 *            缺省值
	 * @return
	 */
	public boolean getBoolean(int key, Boolean value);

	/**
	 * The default is boxed but the result is a primitive boolean, so this never returns null.
	 */
	public boolean getBoolean(String key, Boolean value);

	/**
	 * *Description : 向配置项中保存一个int型属性
	 * 
	 * @param key
	 * @param value
	 */
	public void setInt(int key, int value);

	public void setInt(String key, int value);

	/**
	 * *Description : 根据名字获取Int型属性值
	 * 
	 * @param key
	 *            名字
	 * @param value
	 *            缺省值
	 * @return
	 */
	public int getInt(int key, int value);

	public int getInt(String key, int value);

	/**
	 * *Description : 向配置项中保存一个short型属性值
	 * 
	 * @param key
	 *            名字
	 * @param value
	 *            值
	 */
	public void setShort(int key, short value);

	public void setShort(String key, short value);

	/**
	 * *Description : 向配置项中根据名字获取一个short型属性值
	 * 
	 * @param key
	 *            名字
	 * @param value
	 *            缺省值
	 * @return
	 */
	public short getShort(int key, Short value);

	/**
	 * Like the other numeric getters, this takes a boxed default and returns a primitive.
	 */
	public short getShort(String key, Short value);

	/**
	 * *Description : 向配置项中保存一个long型属性
	 * 
	 * @param key
	 *            名字
	 * @param value
	 *            值
	 */
	public void setLong(int key, long value);

	public void setLong(String key, long value);

	/**
	 * *Description : 根据名字获取配置项中一个long型属性值
	 * 
	 * @param key
	 *            名字
	 * @param value
	 *            缺省值
	 * @return value
	 */
	public long getLong(int key, Long value);

	public long getLong(String key, Long value);

	/**
	 * *Description : 向配置项中保存一个float型属性
	 * 
	 * @param key
	 *            名字
	 * @param value
	 *            值
	 */
	public void setFloat(int key, float value);

	public void setFloat(String key, float value);

	/**
	 * *Description : 向配置项中根据名字获取一个浮点型属性
	 * 
	 * @param key
	 *            名字
	 * @param value
	 *            缺省值
	 * @return value
	 */
	public float getFloat(int key, Float value);

	public float getFloat(String key, Float value);

	/**
	 * *Description : 向配置项中写入一个double型属性
	 * 
	 * @param key
	 *            名字
	 * @param value
	 *            值
	 */
	public void setDouble(int key, double value);

	public void setDouble(String key, double value);

	/**
	 * *Description : 根据名字从配置项中获取一个Double属性值
	 * 
	 * @param key
	 *            名字
	 * @param value
	 *            缺省值
	 * @return value
	 */
	public double getDouble(int key, Double value);

	public double getDouble(String key, Double value);

	/**
	 * *Description : 获取配置数据对象
	 * 
	 * @param clazz
	 *            配置数据对象的类型
	 */
	public <T> T getConfig(Class<T> clazz);

	/**
	 * *Description : 打开配置
	 */
	public void open();

	/**
	 * *Description : 关闭配置
	 */
	public void close();
	
	/**
	 * *Description : 判断配置是否关闭
	 * @return
	 */
	boolean isClosed();

	/**
	 * *Description： 移除配置中某项key对应的值
	 * 
	 * @param key
	 *            名字
	 */
	public void remove(String key);

	/**
	 * The varargs form removes several keys in one call. The language also allows calling it with
	 * no keys.
	 */
	public void remove(String... keys);

	/**
	 * *Description : 删除所有的配置
	 */
	public void clear();

	/**
	 * *Description : 是否需要立即进行配置加载
	 * 
	 * @return isLoadConfig
	 */
	public Boolean isLoadConfig();

	/**
	 * *Description : 配置绑定和加载
	 */
	public void loadConfig();

	/**
	 * *Description : 为本实现设置一个配置实体
	 * 
	 * @param config
	 *            the config to set
	 */
	public void setConfig(Object config);

}
