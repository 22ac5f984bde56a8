-- The sample people in the IdM database stand-in (stubs/start-standins runs this on a new
-- target/standin-data/idm): the same people, NetIDs and emplids as stubs/data/directory.ldif, ad.ldif,
-- peoplesoft-sample.sql and workday-workers.xml. abc123: staff, directory in step; ar2: student who
-- works, whose directory entry is behind the database (AffiliationResynch rewrites it); dd1: deceased,
-- not yet disabled (DisableDeceased); bf202: faculty; dr404: emeritus; fl606: staff laid off in Workday.
insert into provisioning_master (netid, emplid, pri_first_name, pri_last_name, pri_name, pref_first_name, pref_last_name, pref_name, state,
  dir_type, dir_primary_aff, mailrouting, employee, staff, last_update, update_app)
  values ('abc123', '1000001', 'Alice', 'Cooper', 'Alice B. Cooper', 'Alice', 'Cooper', 'Alice B. Cooper', 'A', 'staff', 'staff',
  'abc123@exchange.cornell.edu', 'Y', 'Y', sysdate, 'ST');
insert into provisioning_master (netid, emplid, pri_first_name, pri_last_name, pri_name, pref_first_name, pref_last_name, pref_name, state,
  dir_type, dir_primary_aff, mailrouting, student, active_student, last_update, update_app)
  values ('ar2', '1000005', 'Ann', 'Ross', 'Ann Ross', 'Ann', 'Ross', 'Ann Ross', 'A', 'student', 'student',
  'ar2@exchange.cornell.edu', 'Y', 'Y', sysdate, 'ST');
insert into provisioning_master (netid, emplid, pri_first_name, pri_last_name, pri_name, pref_first_name, pref_last_name, pref_name, state,
  dir_type, dir_primary_aff, employee, staff, date_of_death, last_update, update_app)
  values ('dd1', '1000007', 'Dan', 'Dee', 'Dan Dee', 'Dan', 'Dee', 'Dan Dee', 'A', 'staff', 'staff', 'Y', 'Y',
  date '2025-11-10', sysdate, 'ST');
insert into provisioning_master (netid, emplid, pri_first_name, pri_last_name, pri_name, pref_first_name, pref_last_name, pref_name, state,
  dir_type, dir_primary_aff, employee, faculty, last_update, update_app)
  values ('bf202', '1000002', 'Bob', 'Faculty', 'Bob Faculty', 'Bob', 'Faculty', 'Bob Faculty', 'A', 'faculty', 'faculty', 'Y', 'Y', sysdate, 'ST');
insert into provisioning_master (netid, emplid, pri_first_name, pri_last_name, pri_name, pref_first_name, pref_last_name, pref_name, state,
  dir_type, dir_primary_aff, emeritus, retired, last_update, update_app)
  values ('dr404', '1000004', 'Dan', 'Retiree', 'Dan Retiree', 'Dan', 'Retiree', 'Dan Retiree', 'A', 'emeritus', 'emeritus', 'Y', 'Y', sysdate, 'ST');
insert into provisioning_master (netid, emplid, pri_first_name, pri_last_name, pri_name, pref_first_name, pref_last_name, pref_name, state,
  dir_type, dir_primary_aff, employee, staff, last_update, update_app)
  values ('fl606', '1000006', 'Frank', 'Laidoff', 'Frank Laidoff', 'Frank', 'Laidoff', 'Frank Laidoff', 'A', 'staff', 'staff', 'Y', 'Y', sysdate, 'ST');
insert into prov_affiliations (netid, affiliation) values ('abc123', 'staff');
insert into prov_affiliations (netid, affiliation) values ('ar2', 'student');
insert into prov_affiliations (netid, affiliation) values ('ar2', 'staff');
insert into prov_affiliations (netid, affiliation) values ('dd1', 'staff');
insert into prov_affiliations (netid, affiliation) values ('bf202', 'faculty');
insert into prov_affiliations (netid, affiliation) values ('dr404', 'emeritus');
insert into prov_affiliations (netid, affiliation) values ('fl606', 'staff');
insert into prov_entitlements (netid, entitlement) values ('abc123', 'exchange');
insert into prov_entitlements (netid, entitlement) values ('ar2', 'exchange');
insert into prov_maildelivery (netid, mailstore) values ('abc123', 'exchange');
insert into prov_maildelivery (netid, mailstore) values ('ar2', 'exchange');
insert into contact_master (contact_key, target_address, hide_from_address_lists, list, netid)
  values (contact_master_seq.nextval, 'alice.cooper@home.example', 'Y', 'N', 'abc123');
insert into alias (netid, emplid, state, first_name, last_name, add_date) values ('abc123', '1000001', 'A', 'Alice', 'Cooper', sysdate);
insert into alias (netid, emplid, state, first_name, last_name, add_date) values ('ar2', '1000005', 'A', 'Ann', 'Ross', sysdate);
insert into alias (netid, emplid, state, first_name, last_name, add_date) values ('dd1', '1000007', 'A', 'Dan', 'Dee', sysdate);
insert into alias (netid, emplid, state, first_name, last_name, add_date) values ('bf202', '1000002', 'A', 'Bob', 'Faculty', sysdate);
insert into alias (netid, emplid, state, first_name, last_name, add_date) values ('dr404', '1000004', 'A', 'Dan', 'Retiree', sysdate);
insert into alias (netid, emplid, state, first_name, last_name, add_date) values ('fl606', '1000006', 'A', 'Frank', 'Laidoff', sysdate);
-- The org tree as ProcessWDOrgs copies it from Workday; its root's reference-group id "cuniv" gives the AD group
-- rg.cuniv.employee. ProcessWDRefGroups (and so every IdmDatastoreSyncer) requires the org "cuniv".
insert into org_master (refid, name, description, state, level_from_top, created)
  values ('cuniv', 'Cornell University', 'Cornell University', 'A', 1, sysdate);
insert into org_master (refid, name, description, subtype, state, level_from_top, manager_emplid, refgroup_id, organization_code, created)
  values ('PM-Cornell University', 'Cornell University', 'Cornell University', 'UNIV', 'A', 1, '1000002', 'cuniv', 'CU', sysdate);
insert into org_master (refid, name, description, subtype, state, unit_code, level_from_top, superior_refid, manager_emplid, refgroup_id, organization_code, created)
  values ('ORG-IT', 'IT - Information Technologies', 'IT - Information Technologies', 'SUBD', 'A', 'IT', 2, 'PM-Cornell University', '1000001', 'it', 'IT', sysdate);
insert into org_master (refid, name, description, subtype, state, unit_code, level_from_top, superior_refid, manager_emplid, refgroup_id, organization_code, created)
  values ('ORG-ENG', 'ENG - Engineering', 'ENG - Engineering', 'COLL', 'A', 'ENG', 2, 'PM-Cornell University', '1000002', 'en', 'ENG', sysdate);
insert into org_members (refid, emplid, position, name) values ('ORG-IT', '1000001', 'P0001', 'Alice Cooper');
insert into org_members (refid, emplid, position, name) values ('ORG-ENG', '1000002', 'P0002', 'Bob Faculty');
insert into org_members (refid, emplid, position, name) values ('ORG-ENG', '1000005', 'P0005', 'Ann Ross');
insert into provisioning_position (netid, emplid, position_id, primary_flag, effdt, start_date, job_code, position_title,
  org_id, job_family_group, worker_type, employee_type) values ('abc123', '1000001', 'P0001', 'Y', date '2015-07-01',
  date '2015-07-01', '20001', 'Systems Administrator', 'ORG-IT', 'Staff', 'Employee', 'Regular');
insert into provisioning_position (netid, emplid, position_id, primary_flag, effdt, start_date, job_code, position_title,
  org_id, job_family_group, worker_type, employee_type) values ('bf202', '1000002', 'P0002', 'Y', date '2001-08-15',
  date '2001-08-15', '10010', 'Professor', 'ORG-ENG', 'Faculty', 'Employee', 'Regular');
insert into provisioning_position (netid, emplid, position_id, primary_flag, effdt, start_date, job_code, position_title,
  org_id, job_family_group, worker_type, employee_type) values ('ar2', '1000005', 'P0005', 'Y', date '2024-09-01',
  date '2024-09-01', '30001', 'Student Assistant', 'ORG-ENG', 'Student', 'Employee', 'Student');
