/*
 * SAX handler that builds a province, city and district tree as start tags arrive. The latest
 * province and city become the parents for the elements that follow, so nesting is inferred from
 * document order alone. getDataList returns the same list the parser fills, to be read after
 * parsing.
 */
package com.torrelix.mall.wheel;

import com.torrelix.mall.vo.City;
import com.torrelix.mall.vo.District;
import com.torrelix.mall.vo.Province;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析assets/district.xml：
 * &lt;root&gt;&lt;province id name&gt;&lt;city id name&gt;&lt;district id name/&gt;&lt;/city&gt;&lt;/province&gt;&lt;/root&gt;
 * id为后台的地区id
 */
public class XmlParserHandler extends DefaultHandler {

    private List<Province> mProvinceList = new ArrayList<Province>();
    private Province mProvince;
    private City mCity;

    public XmlParserHandler() {
    }

    public List<Province> getDataList() {
        return mProvinceList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Read for every element. Tags without these attributes, such as the root, give null and
        // are otherwise ignored.
        String id = attributes.getValue("id");
        String name = attributes.getValue("name");
        if (qName.equals("province")) {
            mProvince = new Province();
            mProvince.setId(id);
            mProvince.setName(name);
            mProvince.setCityList(new ArrayList<City>());
            // The province is added before its cities arrive; its city list fills in through the
            // shared reference.
            mProvinceList.add(mProvince);
        } else if (qName.equals("city")) {
            mCity = new City();
            mCity.setId(id);
            mCity.setName(name);
            mCity.setDistrictList(new ArrayList<District>());
            // A city needs a province tag before it, because mProvince is null until the first
            // province.
            mProvince.getCityList().add(mCity);
        } else if (qName.equals("district")) {
            District district = new District();
            district.setId(id);
            district.setName(name);
            // A district goes to the most recent city, even if a newer province has started
            // without a city of its own yet.
            mCity.getDistrictList().add(district);
        }
    }
}
