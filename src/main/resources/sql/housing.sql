-- Housing database: the table HousingDB inserts into (setting housing.table = housing_netids).
create table housing_netids (cornellid varchar2(11), netid varchar2(80));
