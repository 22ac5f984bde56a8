-- A few people in the IdM database stand-in (stubs/start-standins runs this on a new
-- target/standin-data/idm), matching stubs/data/directory.ldif, ad.ldif and kdc-principals.txt.
-- abc123: staff, directory in step; ar2: student whose directory entry is behind the database
-- (AffiliationResynch rewrites it); dd1: deceased, not yet disabled (DisableDeceased).
insert into provisioning_master (netid, emplid, pri_first_name, pri_last_name, pri_name, state,
  dir_type, dir_primary_aff, mailrouting, employee, staff, last_update, update_app)
  values ('abc123', '1000001', 'Alice', 'Cooper', 'Alice B. Cooper', 'A', 'staff', 'staff',
  'abc123@exchange.cornell.edu', 'Y', 'Y', sysdate, 'ST');
insert into provisioning_master (netid, emplid, pri_first_name, pri_last_name, pri_name, state,
  dir_type, dir_primary_aff, mailrouting, student, active_student, last_update, update_app)
  values ('ar2', '1000002', 'Ann', 'Ross', 'Ann Ross', 'A', 'student', 'student',
  'ar2@exchange.cornell.edu', 'Y', 'Y', sysdate, 'ST');
insert into provisioning_master (netid, emplid, pri_first_name, pri_last_name, pri_name, state,
  dir_type, dir_primary_aff, employee, staff, date_of_death, last_update, update_app)
  values ('dd1', '1000003', 'Dan', 'Dee', 'Dan Dee', 'A', 'staff', 'staff', 'Y', 'Y',
  sysdate - 30, sysdate, 'ST');
insert into prov_affiliations (netid, affiliation) values ('abc123', 'staff');
insert into prov_affiliations (netid, affiliation) values ('ar2', 'student');
insert into prov_affiliations (netid, affiliation) values ('ar2', 'staff');
insert into prov_affiliations (netid, affiliation) values ('dd1', 'staff');
insert into prov_entitlements (netid, entitlement) values ('abc123', 'exchange');
insert into prov_entitlements (netid, entitlement) values ('ar2', 'exchange');
insert into prov_maildelivery (netid, mailstore) values ('abc123', 'exchange');
insert into prov_maildelivery (netid, mailstore) values ('ar2', 'exchange');
insert into contact_master (contact_key, target_address, hide_from_address_lists, list, netid)
  values (contact_master_seq.nextval, 'alice.cooper@home.example', 'Y', 'N', 'abc123');
insert into alias (netid, emplid, state, first_name, last_name, add_date)
  values ('abc123', '1000001', 'A', 'Alice', 'Cooper', sysdate);
insert into alias (netid, emplid, state, first_name, last_name, add_date)
  values ('dd1', '1000003', 'A', 'Dan', 'Dee', sysdate);
-- the root of the org tree, which ProcessWDRefGroups (and so every IdmDatastoreSyncer) requires
insert into org_master (refid, name, state, level_from_top, created) values ('cuniv', 'Cornell University', 'A', 1, sysdate);
