-- The sample people in the PeopleSoft database stand-in (stubs/start-standins runs this on a new
-- target/standin-data/peoplesoft): the people of stubs/data/idm-sample.sql, with their emplids and NetIDs.
insert into ps_netidadm_person (emplid, last_name, first_name, middle_name, sex, birthdate, email_addr)
  values ('1000001', 'Cooper', 'Alice', 'B', 'F', date '1980-02-03', 'alice.cooper@home.example');
insert into ps_netidadm_person (emplid, last_name, first_name, sex, birthdate, active_student_flag, acad_career, acad_prog)
  values ('1000005', 'Ross', 'Ann', 'F', date '2003-09-09', 'Y', 'UGRD', 'ENGR');
insert into ps_netidadm_person (emplid, last_name, first_name, sex, birthdate) values ('1000007', 'Dee', 'Dan', 'M', date '1960-10-10');
insert into ps_netidadm_person (emplid, last_name, first_name, sex, birthdate) values ('1000002', 'Faculty', 'Bob', 'M', date '1965-11-20');
insert into ps_netidadm_person (emplid, last_name, first_name, sex, birthdate) values ('1000004', 'Retiree', 'Dan', 'M', date '1948-01-30');
insert into ps_netidadm_person (emplid, last_name, first_name, sex, birthdate) values ('1000006', 'Laidoff', 'Frank', 'M', date '1975-04-14');
insert into ps_external_system values ('1000001', 'NETID', date '2015-07-02', 'abc123');
insert into ps_external_system values ('1000005', 'NETID', date '2021-08-01', 'ar2');
insert into ps_external_system values ('1000007', 'NETID', date '1999-05-02', 'dd1');
insert into ps_external_system values ('1000002', 'NETID', date '2001-08-16', 'bf202');
insert into ps_external_system values ('1000004', 'NETID', date '1995-01-10', 'dr404');
insert into ps_external_system values ('1000006', 'NETID', date '2010-04-02', 'fl606');
insert into ps_person (emplid, birthdate, dt_of_death) values ('1000007', date '1960-10-10', date '2025-11-10');
