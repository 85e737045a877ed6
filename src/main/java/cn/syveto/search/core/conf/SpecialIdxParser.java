/*
 * Keeps the Properties reference passed in at construction and nothing else.
 */
package cn.syveto.search.core.conf;

import java.util.Properties;

/**
 * 保存特殊索引的配置，目前没有读取者
 */
public class SpecialIdxParser {

	Properties props;

	public SpecialIdxParser(Properties props) {
		this.props = props;
	}
}
