-- Admissions self-service database (schema ADMSS): what AdmSsDB reads and writes.
create table application_status (applicant_id varchar2(20), emplid varchar2(11) primary key);
