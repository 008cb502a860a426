-- Area database of the app (assets/db_gift.sqlite), read by db.DBUtils / db.ProvinceCityBusiness.
-- Rebuild: rm -f db_gift.sqlite && sqlite3 db_gift.sqlite < db_gift.sql
-- IDs are the server's area ids (stubs/server/seed.json, key "areas"); the app reads them as strings.
CREATE TABLE CS_Province (ID TEXT PRIMARY KEY, NAME_ZH TEXT NOT NULL, sort INTEGER);
CREATE TABLE CS_City (ID TEXT PRIMARY KEY, NAME_ZH TEXT NOT NULL, PROVINCE_ID TEXT NOT NULL, sort INTEGER);
CREATE TABLE CS_District (ID TEXT PRIMARY KEY, NAME_ZH TEXT NOT NULL, CITY_ID TEXT NOT NULL);
CREATE TABLE data_base_version (version_num INTEGER);

INSERT INTO CS_Province VALUES ('110000', '北京市', 1);
INSERT INTO CS_Province VALUES ('310000', '上海市', 2);
INSERT INTO CS_Province VALUES ('440000', '广东省', 3);

INSERT INTO CS_City VALUES ('110100', '北京市', '110000', 1);
INSERT INTO CS_City VALUES ('310100', '上海市', '310000', 1);
INSERT INTO CS_City VALUES ('440100', '广州市', '440000', 1);
INSERT INTO CS_City VALUES ('440300', '深圳市', '440000', 2);
-- 东莞市 has no districts (the picker then returns a blank third entry).
INSERT INTO CS_City VALUES ('441900', '东莞市', '440000', 3);

INSERT INTO CS_District VALUES ('110101', '东城区', '110100');
INSERT INTO CS_District VALUES ('110105', '朝阳区', '110100');
INSERT INTO CS_District VALUES ('310104', '徐汇区', '310100');
INSERT INTO CS_District VALUES ('310115', '浦东新区', '310100');
INSERT INTO CS_District VALUES ('440106', '天河区', '440100');
INSERT INTO CS_District VALUES ('440305', '南山区', '440300');

INSERT INTO data_base_version VALUES (2);
