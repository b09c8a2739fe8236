/*
 * Replaces the text of a text part with a pseudonym from PseudonymGenerator. The generator gets
 * the configured salt, a surname segment drawn from the fixed list, and two segments drawn from
 * the 4E00 to 9FA5 character range. Nothing is returned; the result is only written back to the
 * part.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl.dplan;

import com.alipay.bumonitor.sdk.dsg.TextContent;
import com.alipay.bumonitor.sdk.dsg.desens.impl.ContentPart;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DesensPlan;
import com.alipay.bumonitor.sdk.dsg.desens.impl.TextContentPart;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.template.Template;
import com.alipay.bumonitor.sdk.dsg.util.PseudonymGenerator;
import com.alipay.bumonitor.sdk.impl.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 姓名假名，用常见姓氏加随机汉字生成假名替换原姓名.
 */
@Template(name = "姓名假名", scope = {"姓名"})
public class NamePseudonym implements DesensPlan{


    private static final long serialVersionUID = 5376192473304309836L;
    private static String[] firstNames         = {"王", "张", "李", "刘", "陈", "杨", "黄", "吴", "赵", "周", "徐", "孙", "朱",
            "林", "马", "胡", "郭", "何", "高", "郑", "罗", "梁", "谢", "宋", "唐", "许", "冯", "曹", "韩", "邓",
            "彭", "曾", "蔡", "潘", "董", "袁", "田", "叶", "肖", "余", "于", "魏", "程", "蒋", "杜", "苏",
            "沈", "吕", "丁", "姚"                    };
    private static long        start              = 0x04E00;
    private static long        end                = 0x09FA5;
    private String             salt               = "";

    
 
	@Override
	public List<String> desens(ContentPart part) {
	    if(part == null || part.isBlank() || !(part instanceof TextContentPart)) {
	    	return Collections.emptyList();
	    }
		
        // A new generator is built on every call from the current salt, so a setSalt change
        // applies from the next call on. One range object serves both trailing segments.
        PseudonymGenerator.SegRange first = new PseudonymGenerator.StrListSegRange(Arrays.asList(firstNames));
        PseudonymGenerator.SegRange second = new PseudonymGenerator.CharSegRange(NamePseudonym.start, NamePseudonym.end);
        PseudonymGenerator generator = new PseudonymGenerator(salt, first, second, second);
        
	    TextContentPart cttPart = (TextContentPart) part;
	    // The part's original text is the generator's only input apart from the salt.
	    String pseudonym = generator.getPseudonymStr(cttPart.getTxt());
	    cttPart.setTxt(pseudonym);
	    
	    return Collections.emptyList();
	}


    /**
     * @return the salt
     */
    public String getSalt() {
        return salt;
    }

    /**
     * @param salt the salt to set
     */
    public void setSalt(String salt) {
        // A salt that StringUtil.isBlank rejects is stored as the same empty value the field
        // starts with.
        if (StringUtil.isBlank(salt)) this.salt = "";
        else this.salt = salt;
    }
    // Prints the pseudonym produced for a two-character sample name.
    public static void main(String[] args) {
        NamePseudonym pseudonym = new NamePseudonym();
        TextContent content = new TextContent("张杰");
        ContentPart part = content.wholeAsPart();
        pseudonym.desens(part);
        System.out.println(((TextContentPart) part).getTxt());
    }

}
